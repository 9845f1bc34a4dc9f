/*
 * Gson reaches this model through the @JsonAdapter factory. The factory's adapter calls writeTo
 * and readFrom, which move the fields one by one: writing goes through JsonFieldWriter, and
 * reading goes through the factory's field lookup.
 */
package tw.torrevex.macos;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/** The licence server's answer: licence state, trial start, and a newer version to download if there is one. */
@JsonAdapter(JsonModelAdapterFactory.class)
public final class ServerResponse {
    public boolean validLicensed;
    public boolean trialPeriodExpired;
    public Date startDate;
    public String latestVersionToDownload;
    public String downloadURL;
    public long downloadFileSize;

    /**
     * Package-private readers of the download target, next to the public fields.
     */
    String getDownloadURL() {
        return downloadURL;
    }

    long getDownloadFileSize() {
        return downloadFileSize;
    }

    /**
     * The two booleans and the long are boxed, so they are always written. startDate and the
     * strings are left out when they are null. The keys are written in this fixed order.
     */
    void writeTo(Gson gson, JsonWriter out, JsonFieldWriter context) throws IOException {
        out.beginObject();
        context.field(gson, out, "validLicensed", validLicensed);
        context.field(gson, out, "trialPeriodExpired", trialPeriodExpired);
        context.field(gson, out, "startDate", startDate);
        context.field(gson, out, "latestVersionToDownload", latestVersionToDownload);
        context.field(gson, out, "downloadURL", downloadURL);
        context.field(gson, out, "downloadFileSize", downloadFileSize);
        out.endObject();
    }

    /**
     * Keys are matched by name in any order. An unknown key is skipped whole, and a key that is
     * absent leaves its field as it was, for example false, null or 0 on a fresh object.
     */
    void readFrom(Gson gson, JsonReader in, JsonModelAdapterFactory typeFactory) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "validLicensed" -> validLicensed = typeFactory.field(gson, in, Boolean.class);
                case "trialPeriodExpired" -> trialPeriodExpired = typeFactory.field(gson, in, Boolean.class);
                case "startDate" -> startDate = typeFactory.field(gson, in, Date.class);
                case "latestVersionToDownload" -> latestVersionToDownload = typeFactory.field(gson, in, String.class);
                case "downloadURL" -> downloadURL = typeFactory.field(gson, in, String.class);
                case "downloadFileSize" -> downloadFileSize = typeFactory.field(gson, in, Long.class);
                default -> in.skipValue();
            }
        }
        in.endObject();
    }
}
