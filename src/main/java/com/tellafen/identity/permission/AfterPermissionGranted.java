package com.tellafen.identity.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AfterPermissionGranted {
  /**
   * Request code of the permission request this method belongs to.

   * @return an integer unique to the permission requested.
   */

  int value();
}
