/*
 * Pairs a TipId with string resource ids for a title and a message, and predefines one Tip
 * constant for each TipId. The daily and weekly capped roaming tips use timeframe string resources
 * instead of resources named after their ids. Callers read the public fields directly.
 */
package com.meltelio.android.onavoid.gui;

import com.meltelio.android.onavoics.R;

public class Tip {

  /**
   * Nine ids; each one has exactly one predefined constant below.
   */
  public static enum TipId {
    RESTRICT_TO_WIFI_TIP_ID,
    APP_WATCH_TIP_ID,
    DATA_PLAN_ADVICE_TIP_ID,
    USAGE_PROFILE_TIP_ID,
    UNKNOWN_CYCLE_START_TIP_ID,
    APP_TRAFFIC_WATCHDOG_TIP_ID,
    DAILY_CAPPED_ROAMING_DATA_PLAN_TIP_ID,
    WEEKLY_CAPPED_ROAMING_DATA_PLAN_TIP_ID,
    ICS_DATA_USAGE_INTRO_TIP_ID
  }

  public TipId tipId;
  /**
   * titleId and messageId are Android string resource ids (R.string values), not the text itself.
   */
  public int titleId;
  public int messageId;

  /**
   * Each constant takes its title and message from resources named after the tip, except the two
   * roaming tips further down.
   */
  public static Tip RESTRICT_TO_WIFI_TIP = new Tip(TipId.RESTRICT_TO_WIFI_TIP_ID, R.string.restrict_to_wifi_tip_title, R.string.restrict_to_wifi_tip_message);
  public static Tip APP_WATCH_TIP = new Tip(TipId.APP_WATCH_TIP_ID, R.string.app_watch_tip_title, R.string.app_watch_tip_message);
  public static Tip DATA_PLAN_ADVICE_TIP = new Tip(TipId.DATA_PLAN_ADVICE_TIP_ID, R.string.data_plan_advice_tip_title, R.string.data_plan_advice_tip_message);
  public static Tip USAGE_PROFILE_TIP = new Tip(TipId.USAGE_PROFILE_TIP_ID, R.string.usage_profile_tip_title, R.string.usage_profile_tip_message);
  public static Tip UNKNOWN_CYCLE_START_TIP = new Tip(TipId.UNKNOWN_CYCLE_START_TIP_ID, R.string.unknown_cycle_start_tip_title, R.string.unknown_cycle_start_tip_message);
  public static Tip APP_TRAFFIC_WATCHDOG_TIP = new Tip(TipId.APP_TRAFFIC_WATCHDOG_TIP_ID, R.string.app_traffic_watchdog_tip_title, R.string.app_traffic_watchdog_tip_message);
  public static Tip DAILY_CAPPED_ROAMING_DATA_PLAN_TIP = new Tip(TipId.DAILY_CAPPED_ROAMING_DATA_PLAN_TIP_ID, R.string.daily_timeframe_tip_title, R.string.daily_timeframe_tip_message);
  public static Tip WEEKLY_CAPPED_ROAMING_DATA_PLAN_TIP = new Tip(TipId.WEEKLY_CAPPED_ROAMING_DATA_PLAN_TIP_ID, R.string.weekly_timeframe_tip_title, R.string.weekly_timeframe_tip_message);
  public static Tip ICS_DATA_USAGE_INTRO_TIP = new Tip(TipId.ICS_DATA_USAGE_INTRO_TIP_ID, R.string.ics_data_usage_intro_tip_title, R.string.ics_data_usage_intro_tip_message);

  public Tip(TipId tipId, int titleId, int messageId) {
    this.tipId = tipId;
    this.titleId = titleId;
    this.messageId = messageId;
  }
}
