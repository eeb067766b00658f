/*
 * Base for screen adapters, holding the context, the current time frame and a public id suffix
 * computed once at construction from the system repository. Subclasses may override
 * refreshService, which does nothing here.
 */
package com.meltelio.android.onavoid.gui.adapter.interfaces;

import android.content.Context;

import com.meltelio.android.common.gui.TimeFrame;
import com.meltelio.android.common.utils.PublicIdUtils;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

public class ScreenAdapterInterface 
{
  private String publicIdSuffix;

  protected Context context;
  protected TimeFrame timeFrame;
  
  protected ScreenAdapterInterface(final Context context, final TimeFrame timeFrame)
  {
    this.context = context;
    changeTimeFrame(timeFrame);

    SystemRepository systemDataSource = SystemRepository.getInstance();
    // Preferences are refreshed before the suffix is derived, so it reflects the latest stored
    // values; later preference changes do not update publicIdSuffix.
    systemDataSource.refreshPreferences();
    publicIdSuffix = PublicIdUtils.suffix(systemDataSource, "");
  }

  public void changeTimeFrame(TimeFrame newTimeFrame) 
  {
    timeFrame = newTimeFrame;
  }

  public String getPublicIdSuffix()
  {
    return publicIdSuffix;
  }

  public void refreshService()
  {
    // optional for overriding
  }
}
