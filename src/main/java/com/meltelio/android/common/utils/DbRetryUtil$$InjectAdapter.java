/*
 * Dagger binding that supplies DbRetryUtil through its no-argument constructor. It has no
 * dependencies, and because it is not a singleton binding, each get() returns a new instance.
 */
package com.meltelio.android.common.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DbRetryUtil$$InjectAdapter extends Binding<DbRetryUtil> implements Provider<DbRetryUtil> {
  public DbRetryUtil$$InjectAdapter() {
    super("com.meltelio.android.common.utils.DbRetryUtil", "members/com.meltelio.android.common.utils.DbRetryUtil", false, DbRetryUtil.class);
  }

  @Override
  public DbRetryUtil get() {
    DbRetryUtil result = new DbRetryUtil();
    return result;
  }
}
