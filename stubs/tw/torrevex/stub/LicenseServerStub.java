package tw.torrevex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tw.torrevex.macos.CommonUtils;
import tw.torrevex.macos.ServerResponse;
import tw.torrevex.macos.UserInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Stands in for the licence server: loopback UDP, one UserInfo JSON a datagram (CommonUtils.textToBytes).
 * It never grants a licence (validLicensed false); it keeps each account's first-seen date as startDate in an
 * accounts file (account=ISO-8601 instant, editable) and reports trialPeriodExpired once the trial of 40320 minutes is
 * over. Registration messages (licenseRegisterRequest) are recorded in registrations.log beside the accounts file
 * and get no answer.
 * Usage: LicenseServerStub port accountsFile [latestVersion downloadURL downloadFileSize]
 */
public final class LicenseServerStub implements Runnable {
    private static final long TRIAL_MILLIS = 40320L * 60 * 1000;
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").create();

    private final DatagramSocket socket;
    private final Path accountsFile;
    private final Properties accounts = new Properties();
    private final String[] latest;

    public LicenseServerStub(int port, Path accountsFile, String... latest) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.accountsFile = accountsFile;
        this.latest = latest;
        if (Files.exists(accountsFile)) {
            try (Reader reader = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) {
                accounts.load(reader);
            }
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String json = CommonUtils.bytesToText(Arrays.copyOf(packet.getData(), packet.getLength()));
                UserInfo request = GSON.fromJson(json, UserInfo.class);
                if (request.licenseRegisterRequest) {
                    Files.writeString(accountsFile.resolveSibling("registrations.log"), json + "\n",
                            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    System.out.println("registration: " + json);
                    continue;
                }
                byte[] reply = CommonUtils.textToBytes(GSON.toJson(answer(request.userAccount)));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                System.out.println("query: " + json);
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("bad request: " + e);
                }
            }
        }
    }

    private ServerResponse answer(String account) throws IOException {
        String firstSeen = accounts.getProperty(account);
        if (firstSeen == null) {
            firstSeen = Instant.now().toString();
            accounts.setProperty(account, firstSeen);
            try (Writer writer = Files.newBufferedWriter(accountsFile, StandardCharsets.UTF_8)) {
                accounts.store(writer, "licence stand-in: first-seen date of each account");
            }
        }
        ServerResponse response = new ServerResponse();
        response.validLicensed = false;
        response.startDate = Date.from(Instant.parse(firstSeen));
        response.trialPeriodExpired = System.currentTimeMillis() - response.startDate.getTime() > TRIAL_MILLIS;
        if (latest.length == 3) {
            response.latestVersionToDownload = latest[0];
            response.downloadURL = latest[1];
            response.downloadFileSize = Long.parseLong(latest[2]);
        }
        return response;
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStub server = new LicenseServerStub(Integer.parseInt(args[0]), Path.of(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("licence stand-in on 127.0.0.1:" + server.getPort());
        server.run();
    }
}
