/*
 * Dagger binding that provides HelperExportToFile by calling its no-argument constructor; the true
 * argument marks the binding as a singleton.
 */
package com.obrera.library.activity.helper;

import dagger.internal.Binding;

public final class HelperExportToFile$$InjectAdapter extends Binding<HelperExportToFile> {

  public HelperExportToFile$$InjectAdapter() {
    super("com.obrera.library.activity.helper.HelperExportToFile", "members/com.obrera.library.activity.helper.HelperExportToFile", true, HelperExportToFile.class);
  }

  @Override
  public HelperExportToFile get() {
    HelperExportToFile result = new HelperExportToFile();
    return result;
  }

}
