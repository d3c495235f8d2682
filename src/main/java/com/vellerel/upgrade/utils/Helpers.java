/*
 * Keeps at most one partial wake lock in a static field so the CPU stays awake during native
 * upgrades. getWakeLock creates and acquires a lock only when none is held. reaseWakeLock releases
 * the lock and clears the field so the next call can create a fresh one.
 */
package com.vellerel.upgrade.utils;

import android.content.Context;
import android.os.PowerManager;

public class Helpers {
     
     
	   private static PowerManager.WakeLock mWakeLock=null;

     public static void  getWakeLock(Context mContext)
     {
         if(mWakeLock==null)
          {
       	      PowerManager pmManager=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
              mWakeLock=pmManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Nativedown");              
              if(mWakeLock!=null)
              {
            	  mWakeLock.acquire();
              }
          
          }

     }
    
     
     public static void reaseWakeLock()
     {
         if(mWakeLock!=null)
         {
       	  mWakeLock.release();
       	  mWakeLock=null;
         }
       

     } 
}
