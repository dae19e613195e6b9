package com.galbetix.whocall.util;

import android.content.pm.PackageManager;

public abstract class PermissionUtil
{
  /**
   * Check the result of each permission granted
   * @param grantResults the permission grant results
   * @return true if all permissions are granted, false otherwise
   */
  public static boolean verifyPermissions(int[] grantResults)
  {
    // Verify that each required permission has been granted, otherwise return false.
    if(grantResults.length < 1)
    {
      // An empty result array counts as not granted.
      return false;
    }

    for(int result : grantResults)
    {
      if(result != PackageManager.PERMISSION_GRANTED)
      {
        // A single denied permission makes the whole result false.
        return false;
      }
    }

    return true;
  }
}
