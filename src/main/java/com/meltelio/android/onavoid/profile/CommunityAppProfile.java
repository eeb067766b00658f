package com.meltelio.android.onavoid.profile;

import org.json.JSONObject;

/**
 * What the server knows about one app version from all its users: a rating and the average data
 * it uses per day.
 */
public class CommunityAppProfile
{
  public final String packageName;
  public final String version;
  public final int meltelioRating;
  public final long averageBytesPerDay;

  /**
   * Throws when any of "package_name", "version", "rating" or "avg_bytes" is missing.
   */
  public CommunityAppProfile(final JSONObject appInfo)
      throws Exception
  {
    this.packageName = appInfo.getString("package_name");
    this.version = appInfo.getString("version");
    this.meltelioRating = appInfo.getInt("rating");
    this.averageBytesPerDay = appInfo.getLong("avg_bytes");
  }
}
