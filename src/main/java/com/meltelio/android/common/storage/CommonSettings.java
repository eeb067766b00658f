/*
 * Maps named keys in the private SharedPreferences file "settings" to typed option objects with
 * get and set; some options also supply defaults, migrate older storage or upload config changes.
 * Most options come from one SimpleOptionFactory. Its change listener records a "setting_changed"
 * event through the Eventer, which is looked up from the dependency graph at the time of each
 * change. Most accessors build a new wrapper on each call over the same stored key, so those
 * wrappers share state only through the preferences; identity() and hasUpgraded() instead keep one
 * wrapper in a field. Subclasses decide the rage-shake flag and the low-resources experiment
 * option.
 */
package com.meltelio.android.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.gson.Gson;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.ClientIdentity;
import com.meltelio.android.common.client.ConfigChangeUploaderService;
import com.meltelio.android.common.storage.settings.Options.AlwaysAvailableOption;
import com.meltelio.android.common.storage.settings.Options.AlwaysAvailableOptionWrapper;
import com.meltelio.android.common.storage.settings.Options.ClearableOption;
import com.meltelio.android.common.storage.settings.Options.Option;
import com.meltelio.android.common.storage.settings.Options.SynchronizedAlwaysAvailableOptionWrapper;
import com.meltelio.android.common.storage.settings.SimpleOption;
import com.meltelio.android.common.storage.settings.SimpleOption.OnChangeListener;
import com.meltelio.android.common.storage.settings.SimpleOptionFactory;
import com.meltelio.android.common.utils.FacebookUtils;
import com.meltelio.android.common.utils.Logger;

import java.util.Map;

import org.joda.time.DateTime;

public abstract class CommonSettings {

  /**
   * One Gson shared by all instances, used only to store dynamicContentHtml as JSON text.
   */
  private static final Gson gson = new Gson();

  protected final Context context;
  protected final SharedPreferences settings;
  protected final ListeningExecutorService executorService;
  protected final SimpleOptionFactory simpleOptionFactory;

  public final SimpleOption<String> fbid;

  /**
   * Returns the CommonSettings instance from the dependency graph.
   */
  public static synchronized CommonSettings getInstance() {
      return DaggerInjector.graph().get(CommonSettings.class);
  }

  public CommonSettings(Context context, ListeningExecutorService executorService) {
    this.context = context;
    this.executorService = executorService;
    this.settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

    // Turns every change reported by factory-made options into a "setting_changed" event; Eventer
    // is fetched on each change rather than held, so building CommonSettings needs no Eventer.
    OnChangeListener eventerAdder = new OnChangeListener() {
      @Override
      public void change(String settingKey, Object oldValue, Object newValue) {
        ImmutableMap.Builder<String, Object> extra = ImmutableMap.builder();
        extra.put("key", settingKey);
        // Guava's ImmutableMap rejects null values, so a missing old or new value is recorded as
        // an empty string.
        extra.put("old_value", Optional.fromNullable(oldValue).or(""));
        extra.put("new_value", Optional.fromNullable(newValue).or(""));
        DaggerInjector.graph().get(Eventer.class).addEvent("setting_changed", extra.build());
      }
    };
    this.simpleOptionFactory = new SimpleOptionFactory(settings, executorService, Optional.of(eventerAdder));

    fbid = simpleOptionFactory.createStringOption("fbid");
  }

  public abstract boolean isRageShakeEnabled();

  public abstract AlwaysAvailableOption<Boolean> lowResourcesModeExperiment();

  public Option<DateTime> lastPingTime() {
    return this.simpleOptionFactory.createDateTimeOption("last_ping_time");
  }

  /**
   * Inverts allowResearch in both directions and stores nothing of its own: with no stored value,
   * allowResearch defaults to true and this reads false, and set(true) stores
   * allow_research=false.
   */
  public AlwaysAvailableOption<Boolean> optOutOfResearch() {
      final AlwaysAvailableOption<Boolean> allowResearchOption = allowResearch();
      return new AlwaysAvailableOption<Boolean>() {
          @Override public Boolean get() {
              return !allowResearchOption.get();
          }

          @Override public void set(Boolean value) {
              allowResearchOption.set(!value);
          }
      };
  }

  private AlwaysAvailableOption<Boolean> allowResearch() {

    // Falls back to the file backed preference and migrates it if needed.
    final Option<Boolean> backingOption = new Option<Boolean>() {
      @Override
      public Optional<Boolean> get() {
        Optional<Boolean> value;
        // Once allow_research is in the preferences, the file-backed value is no longer read.
        if (settings.contains("allow_research")) {
          value = Optional.of(settings.getBoolean("allow_research", false));
        } else {
          // The file-backed preference is deleted after this read whether or not it held a value;
          // a present value is copied into allow_research so that later reads take the first
          // branch.
          FileBackedPreference preference = FileBackedPreference.allowMarketResearch(context);
          value = preference.getBoolean();
          preference.delete();
          if (value.isPresent()) {
            internalSet(value.get());
          } else {
            value = Optional.absent();
          }
        }
        return value;
      }

      @Override
      public void set(Boolean value) {
        Logger.dfmt("value=%s", value);
        internalSet(value);
        // The server is told the inverse, as ignoreDataUsage: allowing research means
        // ignoreDataUsage=false.
        ConfigChangeUploaderService.enqueueConfigChange(context, "ignoreDataUsage", !value);
        DaggerInjector.graph().get(Eventer.class).addEvent("allowResearchSetting", ImmutableMap.of("newValue", value));
      }

      // Writes with no upload and no event, so the migration step in get does not report the
      // copied value as a user change.
      private void internalSet(Boolean value) {
        settings.edit().putBoolean("allow_research", value).apply();
      }
    };

    // Reads with no stored or migrated value fall back to true.
    return new AlwaysAvailableOptionWrapper<Boolean>(backingOption) {
      @Override
      protected Boolean defaultValue() {
          return true;
      }
    };
  }

  /**
   * Reads and writes the identifier of the accepted terms under "tos_hash"; as an inner class it
   * uses the enclosing settings, context and executor.
   */
  public class AcceptedTermsOfServiceIdentifierOption implements Option<String> {

    public static final String LEGACY_TOS_HASH = "legacy";
    public static final String LEGACY_TOS_HASH_2014_7_21 = "legacy_2014-7-21";
    private final String SETTING_KEY = "tos_hash";

    /**
     * Private, so instances come only from acceptedTermsOfServiceIdentifier().
     */
    private AcceptedTermsOfServiceIdentifierOption() {
    }

    @Override
    public Optional<String> get() {
        return Optional.fromNullable(settings.getString(SETTING_KEY, null));
    }

    @Override
    public void set(String identifier) {
      Logger.dfmt("tos_identifier=%s", identifier);
      // The acceptance upload is enqueued before the value is stored, even when the identifier is
      // unchanged; a null identifier makes ImmutableMap.of throw before anything is stored.
      ConfigChangeUploaderService.enqueueConfigChange(context, "accept_tos_pp", ImmutableMap.of("identifier", identifier));
      // Looks up the attribution id on executorService, so set returns before that upload is
      // queued; an absent id is sent as an empty string.
      executorService.execute(new Runnable() {
          @Override
          public void run() {
              // Upload the attribution id off the calling thread
              Optional<String> attributionId = new FacebookUtils(context).getAttributionId();
              ConfigChangeUploaderService.enqueueConfigChange(context, "attribution_id", ImmutableMap.of("value", attributionId.or("")));
          }
      });

      settings.edit().putString(SETTING_KEY, identifier).apply();
    }

    /**
     * Records acceptance of the older terms by storing LEGACY_TOS_HASH_2014_7_21 through the
     * normal set path, uploads included; LEGACY_TOS_HASH is not written here.
     */
    public void setAcceptedLegacyTos() {
        set(LEGACY_TOS_HASH_2014_7_21);
    }
  }

  public AcceptedTermsOfServiceIdentifierOption acceptedTermsOfServiceIdentifier() {
      return new AcceptedTermsOfServiceIdentifierOption();
  }

  /**
   * Stores a String-to-String map as one JSON string under "dynamic_content_html"; clear removes
   * the key, so get reports absent again.
   */
  public ClearableOption<Map<String, String>> dynamicContentHtml() {
      return new ClearableOption<Map<String, String>>() {
          @Override
          public Optional<Map<String, String>> get() {
              Optional<Map<String, String>> dynamicContentContainer;
              if (!settings.contains("dynamic_content_html")) {
                  dynamicContentContainer = Optional.absent();
              } else {
                  String dynamicContentContainerJson = settings.getString("dynamic_content_html", null);
                  // The TypeToken passes the generic Map<String, String> type to Gson, which
                  // Map.class alone could not express.
                  dynamicContentContainer = Optional.of((Map<String, String>) gson.fromJson(dynamicContentContainerJson, new TypeToken<Map<String, String>>(){}.getType()));
              }
              return dynamicContentContainer;
          }

          @Override
          public void set(Map<String, String> dynamicContentContainer) {
              settings.edit().putString("dynamic_content_html", gson.toJson(dynamicContentContainer)).apply();
          }

          @Override
          public void clear() {
              settings.edit().remove("dynamic_content_html").apply();
          }
      };
  }

  /**
   * Start of a block of event ids; when nothing is stored it is 1L << 30, which is 1073741824.
   */
  public AlwaysAvailableOption<Long> eventerIdBlockStart() {
      Option<Long> option = simpleOptionFactory.createLongOption("eventer_id_block_start");
      return new AlwaysAvailableOptionWrapper<Long>(option) {
          @Override
          protected Long defaultValue() {
              return 1L << 30;
          }
      };
  }

  private AlwaysAvailableOption<ClientIdentity> identity;

  /**
   * Provides an option to the current identity. It is one wrapper for all callers, so that its
   * lock lets only one of them make the identity.
   */
  public synchronized AlwaysAvailableOption<ClientIdentity> identity() {
      if (identity != null) {
          return identity;
      }
      final Option<ClientIdentity> wrappedOption = new IdentityOption(publicId(), secret());
      return identity = new SynchronizedAlwaysAvailableOptionWrapper<ClientIdentity>(wrappedOption) {
          @Override
          protected ClientIdentity defaultValue() {
              // maybe we had an id set in the legacy keys without public id and secret
              Optional<ClientIdentity> legacyIdentity = IdentityOption.getLegacyIdentityIfAvailable(context);
              ClientIdentity identity;
              if (legacyIdentity.isPresent()) {
                  identity = legacyIdentity.get();
              }
              else {
                  // Try to read id and secret from other apps on device
                  Optional<ClientIdentity> identityFromOtherApp = IdentityOption.getIdentityFromOtherAppIfAvailable(context);
                  if (identityFromOtherApp.isPresent()) {
                      identity = identityFromOtherApp.get();
                  }
                  else {
                      // Otherwise generate a new random id and secret
                      identity = com.meltelio.android.common.client.ClientIdentity.getRandom();
                  }
              }
              return identity;
          }
      };
  }

  protected Option<String> publicId() {
      return simpleOptionFactory.createStringOption("public_id");
  }

  protected Option<String> secret() {
      return simpleOptionFactory.createStringOption("secret");
  }

  /**
   * The friendly name is the last six characters of the public id; a stored name longer than six
   * characters is replaced by that value and written back.
   */
  public AlwaysAvailableOption<String> friendlyName() {
      final Option<String> friendlyNameOption = simpleOptionFactory.createStringOption("friendly_name");
      return new AlwaysAvailableOptionWrapper<String>(friendlyNameOption) {
          @Override
          public String get() {
              Optional<String> val = friendlyNameOption.get();
              String name;
              // Example: a stored "MyPhone01" (9 characters) with public id "a1b2c3d4e5f6" is
              // replaced by "d4e5f6" and saved; a stored name of six or fewer characters goes
              // through the normal wrapper read.
              if (val.isPresent() && val.get().length() > 6) {
                  // User has old friendly name and wants new one.
                  name = defaultValue();
                  set(name);
              } else {
                  name = super.get();
              }
              return name;
          }

          @Override
          protected String defaultValue() {
              // Calls identity(), which may create the identity on first use; the public id needs
              // at least six characters, or substring throws.
              String publicId = identity().get().publicId;
              return publicId.substring(publicId.length() - 6);
          }
      };
  }

  private AlwaysAvailableOption<Boolean> hasUpgradedOption = null;
  /**
   * Builds its wrapper on the first call and returns that same wrapper afterwards; reads with
   * nothing stored give false.
   */
  public AlwaysAvailableOption<Boolean> hasUpgraded() {
      if (hasUpgradedOption == null) {
          final Option<Boolean> backingOption = simpleOptionFactory.createBooleanOption("has_upgraded");
          hasUpgradedOption = new AlwaysAvailableOptionWrapper<Boolean>(backingOption) {
              @Override
              protected Boolean defaultValue() {
                  return false;
              }
          };
      }
      return hasUpgradedOption;
  }

  public Option<String> marauderOverrideURL() {
      return simpleOptionFactory.createStringOption("marauder_override_url");
  }
  public Option<String> experimentsJson() {
      return simpleOptionFactory.createStringOption("experiments_json");
  }
}
