/*
 * A one-second countdown timer. A background thread started in the constructor ticks forever.
 * Start arms the timer with a count and an observer, and Stop disarms it by clearing the observer.
 * OnTimeout runs once, on the timer thread, when the count reaches zero.
 */
package com.welvavik.products.inigma;

class WatchDog
{
    interface Observer
    {
        void OnTimeout();
    }
    Observer observer = null;
    /**
     * Decremented only while an observer is set, so Stop pauses the count without resetting it.
     * Start(3, obs) fires about three seconds later.
     */
    int count = 0;
    public  WatchDog()
    {
        new Thread()
        {
            public  void run()
            {
                for(;;)
                {
                    try
                    {
                        sleep(1000);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Read once, so a Stop on another thread cannot null it between check and call.
                    Observer current = observer;
                    if (current != null)
                    {
                        if (count > 0)
                        {
                            // Fires once, on the tick where the count moves from 1 to 0. After
                            // that the count stays at 0 until Start is called again.
                            if (--count == 0)
                            {
                                current.OnTimeout();
                            }
                        }
                    }
                }
            }
        }.start();
    }
    void Start  (int seconds, Observer obs                                          )
    {
        count = seconds;
        observer = obs;
    }
    void Stop   (                                                                  )
    {
        observer = null;
    }
}
