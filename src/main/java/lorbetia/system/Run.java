/*
 * Starts a maximum-priority "Game core" thread at construction that repeatedly calls
 * Main.proceedWithWait(1) until thread is cleared or an exception ends the loop.
 */
package lorbetia.system;

import lorbetia.MyImage;

public class Run implements Runnable {
	public Thread thread;

	public Run()
	{
		initProc();
	}

	public void initProc()
	{
		if (thread==null)
		{
			thread = new Thread(this, "Game core");
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	public void run()
	{
		try
		{
			while (thread!=null)
			{
				Main.proceedWithWait(1);
			}
		}
		catch (Exception e)
		{
			MyImage.message(e.getMessage(), 10);
			e.printStackTrace();
		}
		thread = null;
	}
}
