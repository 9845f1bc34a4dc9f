/*
 * Keeps the input method's settings in a lazily created singleton and stores them in three files
 * under the application support directory: a binary preferences record whose first long packs
 * flags and small numbers into bit fields, a JSON SOCKS proxy file, and a binary license file.
 * loadPreferences must run before the getters reflect stored values. It unpacks the bit field and
 * compares the stored machine id with CommonUtils.deviceUuid(). Setters and updateSettings write
 * the whole record back through savePreferences. The license methods keep a minute stamp for the
 * trial window, obscure the licensee name per character, and check a digest signature of the
 * machine id.
 */
package tw.torrevex.macos;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import tw.torrevex.ime.env.ConfigSource;

/**
 * Implements ConfigSource, so the overridden getters are the view other components read; the
 * remaining getters serve callers of this class directly.
 */
public final class AppSettings implements ConfigSource {
   private static String logTag = "TorrevexSettings";
   private static String preferencesFileName = "preferences.dat";
   private static String licenseFileName = "license.dat";
   /**
    * Each shift below is the previous shift plus the previous field's width, giving: bit 0 proxy,
    * bit 1 simplified, bit 2 shared, bit 3 pinyin, bits 4-5 select-key offset, bits 6-7 layout,
    * bits 8-15 candidate limit, bits 16-18 line count, bits 19-25 font size, bit 26 symbols, bit
    * 27 trial, bits 28-31 input mode, bit 32 proxy auth.
    */
   private static long zeroValue = 0L;
   private static long maskProxyEnabled = 1L << (int)zeroValue;
   private static long shiftSimplified = zeroValue + 1L;
   private static long maskSimplified = 1L;
   private static long shiftShared = shiftSimplified + 1L;
   private static long maskShared = 1L;
   private static long shiftPinyin = shiftShared + 1L;
   private static long maskPinyin = 1L;
   private static long shiftOffset = shiftPinyin + 1L;
   /**
    * Two bits hold selectKeyCount minus 3, so the value read back is always between 3 and 6.
    */
   private static long maskOffset = 3L;
   private static long shiftKeyboardLayout = shiftOffset + 2L;
   private static long maskKeyboardLayout = 3L;
   private static long shiftCandidateLimit = shiftKeyboardLayout + 2L;
   private static long maskCandidateLimit = 255L;
   private static long shiftLineCount = shiftCandidateLimit + 8L;
   private static long maskLineCount = 7L;
   private static long shiftFontSize = shiftLineCount + 3L;
   private static long maskFontSize = 127L;
   private static long shiftEnableSymbols = shiftFontSize + 7L;
   private static long maskEnableSymbols = 1L;
   /**
    * The bit at shiftAutoCommit is written and read for trialOnly; autoCommit itself is stored as
    * a separate boolean after the two strings.
    */
   private static long shiftAutoCommit = shiftEnableSymbols + 1L;
   private static long maskAutoCommit = 1L;
   private static long shiftInputMode = shiftAutoCommit + 1L;
   private static long maskInputMode = 15L;
   private static long shiftProxyAuth = shiftInputMode + 4L;
   private static long maskProxyAuth = 1L;
   /**
    * Zero until toMinutesSince2016 first runs and computes the base instant; every later call
    * reuses it.
    */
   private static long baseTimeMillis = 0L;
   /**
    * Trial window in minutes; at 1440 minutes a day this is 28 days.
    */
   private static int trialMinutes = 40320;
   private static AppSettings instance = null;
   private File preferencesFile;
   private File socksFile;
   private boolean proxyEnabled = false;
   private boolean sharedFlag;
   private boolean simplifiedMode = true;
   private boolean pinyinMode = false;
   private boolean proxyAuth = false;
   /**
    * Packed as an unmasked offset from 3, so only 3 to 6 round-trip through the file.
    */
   private long selectKeyCount = 4L;
   private long keyboardLayout = 0L;
   private long candidateLimit = 18L;
   private long lineCount = 2L;
   private String themeName = "微軟藍";
   private String fontName = "PingFang TC";
   private int windowStyle = 0;
   private boolean showHints = false;
   private boolean showPhrases = true;
   private boolean autoCommit = true;
   private boolean showNumbers = false;
   private long fontSizePercent = 50L;
   private boolean trialOnly;
   private boolean enableSymbols = true;
   private int licenseType = 0;
   private UUID machineId;
   private String licensee;
   /**
    * Holds minutes since the toMinutesSince2016 base, not days; 0 means not yet loaded, which
    * isLicenseExpired tests.
    */
   private int licenseDayStamp;
   private int licenseFlags;
   /**
    * Shared by encodeText and decodeText; each clears it first and returns a new String built from
    * it.
    */
   private StringBuilder conversionBuffer = new StringBuilder();
   boolean placeholderFlag;
   private ModifierKey inputMode;
   /**
    * Null until hasValidLicense2 first calls verifyLicense; onSettingsAppStarted sets it back to
    * null.
    */
   private Boolean cachedValidity;

   /**
    * Creates the instance on first call; TorrevexService.getInstance() must already work because
    * the constructor resolves both file paths through it.
    */
   public static AppSettings getInstance() {
      if (instance == null) {
         instance = new AppSettings();
      }
      return instance;
   }

   /**
    * Only builds file paths and sets the default input mode; nothing is read from disk until
    * loadPreferences.
    */
   private AppSettings() {
      this.preferencesFile = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), this.preferencesFileName);
      this.socksFile = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "socks.json");
      this.inputMode = ModifierKey.SHIFT;
   }

   // Packs the boolean and numeric settings into a single bit field.
   private long packSettings() {
      // Example: candidateLimit 18 contributes 18 << 8 = 4608 and fontSizePercent 50 contributes
      // 50 << 19 = 26214400. enableSymbols is stored inverted, so true leaves bit 26 clear and an
      // all-clear bit reads back as symbols on. selectKeyCount is shifted without a mask, so only
      // values 3 to 6 fit its two-bit field.
      return (this.proxyEnabled ? maskProxyEnabled : 0L)
         | (this.simplifiedMode ? maskSimplified << (int)shiftSimplified : 0L)
         | (this.sharedFlag ? maskShared << (int)shiftShared : 0L)
         | (this.pinyinMode ? maskPinyin << (int)shiftPinyin : 0L)
         | this.selectKeyCount - 3L << (int)shiftOffset
         | (this.keyboardLayout & maskKeyboardLayout) << (int)shiftKeyboardLayout
         | (this.candidateLimit & maskCandidateLimit) << (int)shiftCandidateLimit
         | (this.lineCount & maskLineCount) << (int)shiftLineCount
         | (this.fontSizePercent & maskFontSize) << (int)shiftFontSize
         | (this.enableSymbols ? 0L : maskEnableSymbols) << (int)shiftEnableSymbols
         | (this.trialOnly ? maskAutoCommit << (int)shiftAutoCommit : 0L)
         | (this.inputMode.getValue() & maskInputMode) << (int)shiftInputMode
         | (this.proxyAuth ? maskProxyAuth << (int)shiftProxyAuth : 0L);
   }

   /**
    * Returns 0 when the file is absent, the same value File.lastModified gives when it cannot read
    * a time.
    */
   public final long getPreferencesModified() {
      return this.preferencesFile.exists() ? this.preferencesFile.lastModified() : 0L;
   }

   /**
    * Returns the packed long exactly as stored, before font-size clamping, or, when no file
    * exists, the packed current values after saving them. Any read failure or machine mismatch
    * deletes the preferences file, so the next call takes the missing-file path and writes fresh
    * defaults.
    */
   public final long loadPreferences() throws IOException {
      try {
         // A missing file is recreated from the in-memory values; savePreferences throws if no
         // device id can be obtained.
         if (!this.preferencesFile.exists()) {
            FileLogger.instance.errorLog(this.logTag, this.preferencesFile.getAbsolutePath() + " does not exist!");
            this.savePreferences();
            return this.packSettings();
         } else {
            // Set on a read failure or a machine mismatch; the finally block deletes the file
            // after closing the stream.
            boolean fileLocked = false;
            DataInputStream input = null;

            long packed;
            try {
               input = new DataInputStream(new FileInputStream(this.preferencesFile));
               long packedValue = input.readLong();
               this.proxyEnabled = (packedValue & maskProxyEnabled) != 0L;
               this.simplifiedMode = (packedValue >>> (int)shiftSimplified & maskSimplified) != 0L;
               this.sharedFlag = (packedValue >>> (int)shiftShared & maskShared) != 0L;
               this.pinyinMode = (packedValue >>> (int)shiftPinyin & maskPinyin) != 0L;
               this.selectKeyCount = (packedValue >>> (int)shiftOffset & maskOffset) + 3L;
               this.keyboardLayout = packedValue >>> (int)shiftKeyboardLayout & maskKeyboardLayout;
               this.candidateLimit = packedValue >>> (int)shiftCandidateLimit & maskCandidateLimit;
               this.lineCount = packedValue >>> (int)shiftLineCount & maskLineCount;
               this.fontSizePercent = packedValue >>> (int)shiftFontSize & maskFontSize;
               // The 7-bit field holds 0 to 127; anything outside 30 to 99 is pulled to the nearer
               // bound, so 120 becomes 99 and 0 becomes 30.
               if (this.fontSizePercent < 30L) {
                  this.fontSizePercent = 30L;
               } else if (this.fontSizePercent > 99L) {
                  this.fontSizePercent = 99L;
               }
               this.enableSymbols = (packedValue >>> (int)shiftEnableSymbols & maskEnableSymbols) == 0L;
               this.trialOnly = (packedValue >>> (int)shiftAutoCommit & maskAutoCommit) != 0L;
               this.inputMode = ModifierKey.fromCode((int)(packedValue >>> (int)shiftInputMode & maskInputMode));
               this.proxyAuth = (packedValue >>> (int)shiftProxyAuth & maskProxyAuth) != 0L;
               long machineMsb = input.readLong();
               long machineLsb = input.readLong();
               this.machineId = new UUID(machineMsb, machineLsb);
               UUID deviceUuid = CommonUtils.deviceUuid();
               if (deviceUuid == null) {
                  throw new IOException("★無法獲取機器代碼");
               }
               // When the stored id differs from the current device id, the license file and the
               // StoredCredential file are deleted, machineId takes the current id for the next
               // save, and the ★-tagged exception aborts the load.
               if (!this.machineId.equals(deviceUuid)) {
                  fileLocked = true;
                  deleteLicense();
                  File credentialFile = new File(
                     TorrevexService.getInstance().getApplicationSupportDirectory(), "StoredCredential"
                  );
                  credentialFile.delete();
                  this.machineId = deviceUuid;
                  throw new IOException("★機器代碼不符");
               }
               // Read order must match savePreferences exactly: packed long, two UUID halves, two
               // UTF strings, then the optional int and four booleans.
               this.themeName = input.readUTF();
               this.fontName = input.readUTF();
               // Trailing fields are read only while bytes remain, so a shorter record keeps the
               // defaults for whatever it lacks.
               if (input.available() > 0) {
                  this.windowStyle = input.readInt();
               }
               if (input.available() > 0) {
                  this.showHints = input.readBoolean();
               }
               if (input.available() > 0) {
                  this.showPhrases = input.readBoolean();
               }
               if (input.available() > 0) {
                  this.autoCommit = input.readBoolean();
               }
               if (input.available() > 0) {
                  this.showNumbers = input.readBoolean();
               }
               FileLogger.instance.info(this.logTag, "Read settings from: " + this.preferencesFile.getAbsolutePath());
               FileLogger.instance.info(this.logTag, "Machine ID: " + this.machineId);
               packed = packedValue;
            } catch (IOException e) {
               FileLogger.instance.errorLog(this.logTag, "Failed to read .preferences");
               fileLocked = true;
               String errorMessage;
               // Messages marked with ★ are passed up unchanged; any other failure gets a generic
               // message, with the original exception kept as the cause.
               if (e.getMessage() != null && e.getMessage().contains("★")) {
                  errorMessage = e.getMessage();
               } else {
                  errorMessage = "無法讀取參數檔";
               }
               throw new IOException(errorMessage, e);
            } finally {
               if (input != null) {
                  try {
                     input.close();
                  } catch (IOException ignored) {
                  }
               }
               // Deleting after close means the stream no longer has the file open when it is
               // removed.
               if (fileLocked) {
                  this.preferencesFile.delete();
               }
            }
            return packed;
         }
      } catch (Throwable thrown) {
         // rethrowUnchecked throws the same object, so callers see the original exception type,
         // including the IOException built in the inner catch.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Writes the full record in the order loadPreferences reads it; the device id is fetched and
    * logged the first time one is needed.
    */
   private void savePreferences() throws IOException {
      DataOutputStream output = null;

      try {
         if (this.machineId == null) {
            this.machineId = CommonUtils.deviceUuid();
            if (this.machineId == null) {
               throw new IOException("★無法獲取機器代碼");
            }
            FileLogger.instance.info(this.logTag, "MachineGuid:" + this.machineId.toString());
         }

         output = new DataOutputStream(new FileOutputStream(this.preferencesFile));
         // The machine id halves written after this long are what loadPreferences compares with
         // the device id on the next load.
         output.writeLong(this.packSettings());
         output.writeLong(this.machineId.getMostSignificantBits());
         output.writeLong(this.machineId.getLeastSignificantBits());
         output.writeUTF(this.themeName);
         output.writeUTF(this.fontName);
         output.writeInt(this.windowStyle);
         output.writeBoolean(this.showHints);
         output.writeBoolean(this.showPhrases);
         output.writeBoolean(this.autoCommit);
         output.writeBoolean(this.showNumbers);

         FileLogger.instance
            .info(this.logTag, "Write settings file: " + this.preferencesFile.getAbsolutePath());
         FileLogger.instance.info(this.logTag, "Machine ID: " + this.machineId);
      } catch (IOException e) {
         String errorMessage;
         // Failures without the ★ marker get a ★ message naming the file, so the marker survives
         // the rethrow in loadPreferences.
         if (!e.getMessage().contains("★")) {
            errorMessage = "★無法寫入參數檔: " + this.preferencesFile.getAbsolutePath();
         } else {
            errorMessage = e.getMessage();
         }
         FileLogger.instance.error(this.logTag, errorMessage, e);
         throw new IOException(errorMessage, e);
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {}
         }
      }
   }

   /**
    * Returns a default UserSettings when the file is missing or cannot be parsed; the error is
    * only logged, never thrown.
    */
   public final UserSettings loadSocksConfig() {
      if (!this.socksFile.exists()) {
         FileLogger.instance.errorLog(this.logTag, this.socksFile.getAbsolutePath() + " does not exist!");
         return new UserSettings();
      }
      try {
         try (Reader reader = Files.newReader(this.socksFile, StandardCharsets.UTF_8)) {
            // Uses the same date pattern as saveSocksConfig so that saved dates parse back.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();
            UserSettings userSettings = gson.fromJson(reader, UserSettings.class);
            return userSettings;
         }
      } catch (Exception e) {
         FileLogger.instance.error(this.logTag, "Failed to load " + this.socksFile.getAbsolutePath(), e);
         return new UserSettings();
      }
   }

   /**
    * Null input does nothing; write errors are logged and not thrown.
    */
   public final void saveSocksConfig(UserSettings socksConfig) {
      if (socksConfig != null) {
         Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();
         try (JsonWriter jsonWriter = gson.newJsonWriter(Files.newWriter(this.socksFile, StandardCharsets.UTF_8))) {
            gson.toJson(socksConfig, UserSettings.class, jsonWriter);
         } catch (Exception e) {
            FileLogger.instance.error(this.logTag, "Failed to save " + this.socksFile.getAbsolutePath(), e);
         }
      }
   }

   /**
    * Sets or clears the JVM-wide SOCKS system properties that java.net consults. When enabled,
    * getVersion, getLastInput and getOutputMode supply the version, host and port; when getHidden
    * is true, getLabel and getTitle supply the username and password. Each group is removed when
    * its flag is off, so a later call with the flag cleared undoes an earlier one.
    */
   public static void applySocksProperties(UserSettings config) {
      Properties props = System.getProperties();
      if (config.getEnabled()) {
         props.put("socksProxyVersion", config.getVersion());
         props.put("socksProxyHost", config.getLastInput());
         props.put("socksProxyPort", config.getOutputMode());
      } else {
         props.remove("socksProxyVersion");
         props.remove("socksProxyHost");
         props.remove("socksProxyPort");
      }

      if (config.getHidden()) {
         props.put("java.net.socks.username", config.getLabel());
         props.put("java.net.socks.password", config.getTitle());
      } else {
         props.remove("java.net.socks.username");
         props.remove("java.net.socks.password");
      }
   }

   public final boolean isProxyEnabled() {
      return this.proxyEnabled;
   }

   /**
    * Saves only when the value actually changes; an IOException is dropped here after
    * savePreferences has logged it.
    */
   public final void setProxyEnabled(boolean enabled) {
      if (this.proxyEnabled != enabled) {
         this.proxyEnabled = enabled;

         try {
            this.savePreferences();
         } catch (IOException ignored) {
         }
      }
   }

   public final boolean isPinyinMode() {
      return this.pinyinMode;
   }

   /**
    * Changes pinyinMode, the bit at shiftPinyin, and follows the same save-on-change rule.
    */
   public final void setFullShape(boolean mode) {
      if (this.pinyinMode != mode) {
         this.pinyinMode = mode;

         try {
            this.savePreferences();
         } catch (IOException ignored) {
         }
      }
   }

   public final boolean isProxyAuth() {
      return this.proxyAuth;
   }

   /**
    * Reports the sharedFlag bit; no method in this class sets it except loadPreferences, so it
    * reflects the stored file or the default false.
    */
   @Override
   public final boolean isEscClearsSentence() {
      return this.sharedFlag;
   }

   /**
    * Loaded as 3 plus the two-bit offset, so the result is 3 to 6.
    */
   @Override
   public final int getSelectKeyCount() {
      return (int)this.selectKeyCount;
   }

   @Override
   public final int getLayoutType() {
      // Maps the simplified flag to layout type 1, and anything else to 2.
      return this.simplifiedMode ? 1 : 2;
   }

   public final boolean isSimplifiedMode() {
      return this.simplifiedMode;
   }

   public final void setSimplifiedMode(boolean simplified) {
      if (this.simplifiedMode != simplified) {
         this.simplifiedMode = simplified;

         try {
            this.savePreferences();
         } catch (IOException ignored) {
         }
      }
   }

   @Override
   public final int getKeyboardLayout() {
      // Converts the stored field, 0 to 3, into the range 1 to 4.
      return (int)(this.keyboardLayout + 1L);
   }

   public final boolean isLayoutZero() {
      return this.keyboardLayout == 0L;
   }

   public final boolean isLayoutOne() {
      return this.keyboardLayout == 1L;
   }

   public final boolean isLayoutTwo() {
      return this.keyboardLayout == 2L;
   }

   public final boolean isLayoutThree() {
      return this.keyboardLayout == 3L;
   }

   public final String getThemeName() {
      return this.themeName;
   }

   public final int getFontSizePercent() {
      return (int)this.fontSizePercent;
   }

   public final int getCandidateLimit() {
      return (int)this.candidateLimit;
   }

   public final String getFontName() {
      return this.fontName;
   }

   public final int getWindowStyle() {
      return this.windowStyle;
   }

   public final boolean isShowHints() {
      return this.showHints;
   }

   public final boolean isShowPhrases() {
      return this.showPhrases;
   }

   public final boolean isInverseDirection() {
      // Returns the showNumbers field, the last boolean in the preferences record.
      return this.showNumbers;
   }

   public final boolean isAutoCommit() {
      return this.autoCommit;
   }

   @Override
   public final boolean isEnableSymbols() {
      return this.enableSymbols;
   }

   @Override
   public final boolean isTrialOnly() {
      // Comes from bit 27 of the packed long, the position named shiftAutoCommit.
      return this.trialOnly;
   }

   public final int getLineCount() {
      return (int)this.lineCount;
   }

   public final ModifierKey getInputMode() {
      return this.inputMode;
   }

   public final void updateSettings(
      String themeName,
      int fontSizePercent,
      String fontName,
      int candidateLimit,
      int windowStyle,
      int lineCount,
      int selectKeyCount,
      boolean showHints,
      boolean showPhrases,
      boolean showNumbers,
      boolean enableSymbols,
      boolean trialOnly,
      boolean autoCommit,
      ModifierKey inputMode,
      boolean proxyAuth
   ) {
      // Assigns every given value and then saves once. fontSizePercent is clamped to 30..99 first.
      // The selectKeyCount argument minus one goes into keyboardLayout, so passing 3 stores 2 and
      // getKeyboardLayout returns 3. Values wider than their bit fields, such as a candidateLimit
      // above 255, stay in memory until the next load but are masked when packed.
      this.themeName = themeName;
      if (fontSizePercent < 30) {
         fontSizePercent = 30;
      } else if (fontSizePercent > 99) {
         fontSizePercent = 99;
      }
      this.fontSizePercent = fontSizePercent;
      this.fontName = fontName;
      this.candidateLimit = candidateLimit;
      this.windowStyle = windowStyle;
      this.lineCount = lineCount;
      this.showHints = showHints;
      this.showPhrases = showPhrases;
      this.showNumbers = showNumbers;
      this.enableSymbols = enableSymbols;
      this.trialOnly = trialOnly;
      this.autoCommit = autoCommit;
      this.inputMode = inputMode;
      this.proxyAuth = proxyAuth;
      this.keyboardLayout = selectKeyCount - 1;

      try {
         this.savePreferences();
      } catch (IOException ignored) {
      }
   }

   public final UUID getMachineId() throws IOException {
      // Runs a full loadPreferences when no id is known yet; that call can throw, and on a
      // mismatch it throws after machineId already holds the current device id.
      if (this.machineId == null) {
         this.loadPreferences();
      }
      return this.machineId;
   }

   /**
    * Returns whole minutes between date and a base instant computed once from a Taiwan-locale
    * Calendar; integer division truncates, so 90 seconds after the base gives 1.
    */
   private static int toMinutesSince2016(Date date) {
      if (baseTimeMillis == 0L) {
         Calendar calendar = Calendar.getInstance(Locale.TAIWAN);
         calendar.set(2016, 0, 1, 0, 0, 0);
         baseTimeMillis = calendar.getTimeInMillis();
      }
      return (int)((date.getTime() - baseTimeMillis) / 1000L / 60L);
   }

   /**
    * Records the minute stamp for date in memory; writeLicense persists it.
    */
   private void updateLicenseDay(Date date) {
      int days = toMinutesSince2016(date);
      if (this.licenseDayStamp != days) {
         this.licenseDayStamp = days;
      }
   }

   public final String getLicensee() {
      return this.licensee;
   }

   /**
    * Clearing both values makes the next isLicenseExpired and hasValidLicense2 calls read the
    * license file again.
    */
   public final void onSettingsAppStarted() {
      this.licenseDayStamp = 0;
      this.cachedValidity = null;
   }

   public final boolean isLicenseExpired() {
      // A zero stamp means nothing is loaded yet: the license file is read if present, otherwise
      // the trial clock starts now in memory only.
      if (this.licenseDayStamp == 0) {
         if (licenseFileExists()) {
            this.readLicense();
         } else {
            this.licenseDayStamp = toMinutesSince2016(new Date());
         }
      }

      // Type 2 always counts as expired and type 3 never does; other types expire once more than
      // trialMinutes have passed, e.g. a stamp of 1000 and a current value of 41400 give 40400,
      // which exceeds 40320.
      return this.licenseType == 2
         ? true
         : (this.licenseType == 3 ? false : toMinutesSince2016(new Date()) - this.licenseDayStamp > trialMinutes);
   }

   public final String getRemainingTimeText() {
      String remaining;
      // After 100 elapsed minutes 40220 remain: 40220 / 1440 = 27 days, 1340 / 60 = 22 hours,
      // 40220 % 60 = 20 minutes, giving 27 天 22 小時 20 分. Zero parts are omitted, so exactly zero
      // left yields an empty string, and null means the window has passed.
      int days = toMinutesSince2016(new Date()) - this.licenseDayStamp;
      if (days > trialMinutes) {
         remaining = null;
      } else {
         days = trialMinutes - days;
         int d = days / 60 / 24;
         int h = days % 1440 / 60;
         int m = days % 60;
         remaining = "";
         if (d != 0) {
            remaining = remaining + d + " 天 ";
         }
         if (h != 0) {
            remaining = remaining + h + " 小時 ";
         }
         if (m != 0) {
            remaining = remaining + m + " 分";
         }
      }
      return remaining;
   }

   // Mixes the MD5 and SHA digests of the input into a hex signature.
   private static String hashMachineId(String machineId) {
      // MD5 gives 16 bytes and SHA gives 20, so combo has 20 slots: the first 16 hold the signed
      // sum of both digests and the last 4 only SHA bytes.
      String hashHex = "";

      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(machineId.getBytes());
         byte[] md5Bytes = md5.digest();
         MessageDigest sha = MessageDigest.getInstance("SHA");
         sha.update(machineId.getBytes());
         byte[] shaBytes = sha.digest();
         int[] combo = new int[Math.max(md5Bytes.length, shaBytes.length)];
         for (int i = 0; i < combo.length; i++) {
            if (i < md5Bytes.length) {
               combo[i] += md5Bytes[i];
            }
            if (i < shaBytes.length) {
               combo[i] += shaBytes[i];
            }
         }
         for (int i = 0; i < combo.length / 2; i++) {
            // Each of the first 10 slots adds its mirror slot from the end, which this loop has
            // not changed yet, and is reduced to 0..255.
            combo[i] = combo[i] + combo[combo.length - 1 - i];
            combo[i] = combo[i] & 255;
            // A low hex digit above 9 is lowered by 6, then values of 160 or more drop by 96; for
            // example 171 (0xAB) becomes 165, then 69, printed as 45.
            if (combo[i] % 16 > 9) {
               combo[i] -= 6;
            }
            if (combo[i] >= 160) {
               combo[i] -= 96;
            }
         }
         for (int i = 0; i < combo.length / 2; i++) {
            // Integer.toHexString adds no leading zero, so the signature is 10 to 20 characters
            // long.
            hashHex = hashHex + Integer.toHexString(combo[i] & 255);
         }
         return hashHex;
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         // Without the digest algorithms the input itself is returned as the signature.
         return machineId;
      }
   }

   /**
    * Repeats the hashMachineId mixing, then builds six characters from positions 9, 11, 5, 7, 3
    * and 1 of the hex string; returns null if a digest algorithm is unavailable.
    */
   public static String shortHash(String input) {
      String hashHex = "";

      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(input.getBytes());
         byte[] md5Bytes = md5.digest();
         MessageDigest sha = MessageDigest.getInstance("SHA");
         sha.update(input.getBytes());
         byte[] shaBytes = sha.digest();
         int[] combo = new int[Math.max(md5Bytes.length, shaBytes.length)];
         for (int i = 0; i < combo.length; i++) {
            if (i < md5Bytes.length) {
               combo[i] += md5Bytes[i];
            }
            if (i < shaBytes.length) {
               combo[i] += shaBytes[i];
            }
         }
         for (int i = 0; i < combo.length / 2; i++) {
            combo[i] = combo[i] + combo[combo.length - 1 - i];
            combo[i] = combo[i] & 255;
            if (combo[i] % 16 > 9) {
               combo[i] -= 6;
            }
            if (combo[i] >= 160) {
               combo[i] -= 96;
            }
         }
         for (int i = 0; i < combo.length / 2; i++) {
            hashHex = hashHex + Integer.toHexString(combo[i] & 255);
         }
         // charAt(11) needs at least 12 hex characters, meaning at least two of the ten values
         // must be 16 or more; a shorter string makes charAt throw
         // StringIndexOutOfBoundsException.
         return new StringBuilder()
            .append(hashHex.charAt(9))
            .append(hashHex.charAt(11))
            .append(hashHex.charAt(5))
            .append(hashHex.charAt(7))
            .append(hashHex.charAt(3))
            .append(hashHex.charAt(1))
            .toString();
      } catch (NoSuchAlgorithmException e) {
         return null;
      }
   }

   /**
    * Transforms each UTF-16 unit separately, so the result has the same length as text and
    * decodeText can reverse it unit by unit.
    */
   private String encodeText(String text) {
      this.conversionBuffer.setLength(0);
      for (char ch : text.toCharArray()) {
         this.conversionBuffer.append(this.encodeChar(ch));
      }
      return this.conversionBuffer.toString();
   }

   private String decodeText(String text) {
      this.conversionBuffer.setLength(0);
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         this.conversionBuffer.append(this.decodeChar(ch));
      }
      return this.conversionBuffer.toString();
   }

   // Scrambles a character by offsetting and XOR-ing its UTF-16 code unit.
   private char encodeChar(char ch) {
      try {
         byte[] data = String.valueOf(ch).getBytes("UTF-16BE");
         // With the big-endian code unit v, computes (v - 9876) XOR 12321 and keeps the low 16
         // bits via charFromCode; for 'A' (65) the low bits are 0xD9AD XOR 0x3021 = 0xE98C.
         int encoded = ((data[0] & 255) << 8) + (data[1] & 255) - 9876 ^ 12321;
         return charFromCode(encoded);
      } catch (UnsupportedEncodingException e) {
         return '?';
      }
   }

   // Reverses encodeChar.
   private char decodeChar(char ch) {
      try {
         byte[] data = String.valueOf(ch).getBytes("UTF-16BE");
         // Undoes encodeChar in reverse order, XOR then add: 0xE98C XOR 0x3021 = 0xD9AD = 55725,
         // plus 9876 gives 65601, whose low 16 bits are 65, 'A' again.
         int decoded = (((data[0] & 255) << 8) + (data[1] & 255) ^ 12321) + 9876;
         return charFromCode(decoded);
      } catch (UnsupportedEncodingException e) {
         return '?';
      }
   }

   private static char charFromCode(int value) {
      try {
         // Only the low 16 bits of value are used, forming one big-endian UTF-16 unit.
         byte[] bytes = new byte[]{(byte)(value >> 8 & 255), (byte)value};
         return new String(bytes, "UTF-16BE").charAt(0);
      } catch (UnsupportedEncodingException e) {
         return '?';
      }
   }

   public static boolean licenseFileExists() {
      return new File(TorrevexService.getInstance().getApplicationSupportDirectory(), licenseFileName).exists();
   }

   /**
    * With no license file, writes a level-0 license stamped with date and returns 0; otherwise
    * reads the file and returns its stored type, ignoring both arguments.
    */
   public final int checkLicense(String licensee, Date date) {
      File licenseFile = new File(
         TorrevexService.getInstance().getApplicationSupportDirectory(), licenseFileName
      );
      if (!licenseFile.exists()) {
         this.writeLicense(licensee, date, 0);
         return 0;
      }
      this.readLicense();
      return this.licenseType;
   }

   public final void writeLicense(String licensee, Date date, int level) {
      this.licensee = licensee;
      // A null date reloads the existing file so its stored stamp is kept; otherwise the stamp is
      // taken from date.
      if (date == null) {
         this.readLicense();
      } else {
         this.updateLicenseDay(date);
      }

      DataOutputStream output = null;
      try {
         File licenseFile = new File(
            TorrevexService.getInstance().getApplicationSupportDirectory(), licenseFileName
         );
         UUID machineId = this.getMachineId();
         String signature = "X";
         // Only level 3 stores the hashMachineId signature; any other level stores "X", which
         // verifyLicense never accepts because its expected value is hex digits or UUID text.
         if (level == 3) {
            signature = hashMachineId(machineId.toString());
         }
         String encodedLicensee = this.encodeText(licensee);
         output = new DataOutputStream(new FileOutputStream(licenseFile));
         // The record order, signature, licensee, stamp, flags, level, must match readLicense and
         // verifyLicense.
         output.writeUTF(signature);
         output.writeUTF(encodedLicensee);
         output.writeInt(this.licenseDayStamp);
         output.writeInt(this.licenseFlags);
         output.writeByte(level);
         // licenseType is updated only after the last write succeeds; failures, including a
         // getMachineId error, are logged rather than thrown.
         this.licenseType = level;
         FileLogger.instance.info(this.logTag, "OK to write license file: " + licenseFile.getAbsolutePath());
      } catch (IOException e) {
         FileLogger.instance.error(this.logTag, "Failed to write license file", e);
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {}
         }
      }
   }

   public final void readLicense() {
      DataInputStream input = null;
      try {
         File licenseFile = new File(
            TorrevexService.getInstance().getApplicationSupportDirectory(), licenseFileName
         );
         input = new DataInputStream(new FileInputStream(licenseFile));
         // Skips the signature, so fields are filled without any machine check; on failure the
         // fields read before the error keep their new values.
         input.readUTF();
         String encoded = input.readUTF();
         this.licensee = this.decodeText(encoded);
         this.licenseDayStamp = input.readInt();
         this.licenseFlags = input.readInt();
         this.licenseType = input.readByte();
      } catch (Exception e) {
         FileLogger.instance.error(this.logTag, "Failed to check hasValidLicense()", e);
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException ignored) {}
         }
      }
   }

   public final int getLicenseType() {
      return this.licenseType;
   }

   /**
    * The result of delete is ignored, so a missing or undeletable file produces no error.
    */
   public static void deleteLicense() {
      new File(TorrevexService.getInstance().getApplicationSupportDirectory(), licenseFileName)
         .delete();
   }

   public final boolean hasValidLicense2() {
      // Caches the first verifyLicense result, so later changes to the file go unseen until
      // onSettingsAppStarted clears the cache.
      if (this.cachedValidity == null) {
         this.cachedValidity = this.verifyLicense();
      }
      return this.cachedValidity;
   }

   public final boolean verifyLicense() {
      DataInputStream input = null;
      boolean valid = false;
      try {
         // Recomputes the expected signature from the current machine id; reading the file also
         // reloads licensee, stamp, flags and type as a side effect. Any exception, such as a
         // missing file, leaves valid false.
         String expectedSignature = hashMachineId(this.getMachineId().toString());
         File licenseFile = new File(
            TorrevexService.getInstance().getApplicationSupportDirectory(), licenseFileName
         );
         input = new DataInputStream(new FileInputStream(licenseFile));
         String signature = input.readUTF();
         String encoded = input.readUTF();
         this.licensee = this.decodeText(encoded);
         this.licenseDayStamp = input.readInt();
         this.licenseFlags = input.readInt();
         this.licenseType = input.readByte();
         valid = signature.equals(expectedSignature);
      } catch (Exception e) {
         FileLogger.instance.error(this.logTag, "Failed to check hasValidLicense()", e);
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException ignored) {}
         }
      }
      return valid;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // Erasure turns this cast into no check at all, so the original Throwable is thrown as is
      // even when checked; the RuntimeException return type only lets callers write throw
      // rethrowUnchecked(...), and the method never returns.
      throw (T) thrown;
   }
}
