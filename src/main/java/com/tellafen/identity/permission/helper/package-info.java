/**
 * Limits this package's API to its own library group, as enforced by lint.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
package com.tellafen.identity.permission.helper;

import android.support.annotation.RestrictTo;
