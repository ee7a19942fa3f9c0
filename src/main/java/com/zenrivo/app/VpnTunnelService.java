package com.zenrivo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * سرویس VPN: CONNECT تنظیمات تونل را می‌سازد، Tunnel را راه می‌اندازد و تا قطع شدن مراقبش است؛
 * DISCONNECT آن را می‌بندد. TunnelState همیشه وضعیت فعلی را برای صفحهٔ اصلی نگه می‌دارد.
 */
public final class VpnTunnelService extends VpnService {
    static final String CONNECT = "com.zenrivo.app.CONNECT";
    static final String DISCONNECT = "com.zenrivo.app.DISCONNECT";
    private static final String CHANNEL = "tunnel";
    /** A handshake this old (seconds) counts as stale; HOME shows "recovering" from here on. */
    static final long STALE_SECONDS = 150;

    /** Commands run one at a time, so only this thread touches tunnel. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Bumped by every command; a running job whose number is old gives way. */
    private final AtomicInteger session = new AtomicInteger();
    private Future<?> running;
    private Tunnel tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (CONNECT.equals(action)) command(true);
        else if (DISCONNECT.equals(action)) command(false);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        command(false);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** Interrupts the running job (a connect or the supervision loop) and queues the new one. */
    private void command(boolean connect) {
        int mine = session.incrementAndGet();
        if (running != null) running.cancel(true);
        running = worker.submit(connect ? () -> connect(mine) : this::disconnect);
    }

    private void connect(int mine) {
        stopTunnel();
        TunnelConfig cfg;
        try {
            cfg = config();
            TunnelState.serverName = cfg.name;
            TunnelState.serverHost = cfg.host;
            TunnelState.serverId = cfg.serverId;
            TunnelState.routing = cfg.routing;
            TunnelState.busy = "در حال اتصال به " + cfg.name + "…";
            tunnel = new Tunnel(this);
            tunnel.start(cfg, App.store(this).fec());
        } catch (Exception e) {
            if (mine == session.get()) fail(e);
            return;
        }
        publish();
        TunnelState.since = tunnel.since;
        TunnelState.phase = TunnelState.Phase.ON;
        foregroundNow("متصل به " + cfg.name);
        Log.w("متصل شد: " + cfg.name + " (UDP " + tunnel.port + (tunnel.fec ? " + FEC" : "") + ")");
        supervise(mine);
    }

    /** Once a second: stats into TunnelState; a stale handshake is healed, a dead engine restarted. */
    private void supervise(int mine) {
        while (mine == session.get()) {
            try {
                Thread.sleep(1000);
                long[] st = tunnel.stats();
                if (st != null) {
                    TunnelState.handshakeAge = st[0];
                    TunnelState.rx = st[1];
                    TunnelState.tx = st[2];
                }
                if (!tunnel.engineAlive()) {
                    Log.w("موتور AmneziaWG از کار افتاد؛ دوباره راه‌اندازی می‌شود");
                    tunnel.restartEngine(App.store(this).fec());
                } else if (st == null || st[0] < 0 || st[0] >= STALE_SECONDS) {
                    tunnel.kick();
                    if (!tunnel.heal()) throw new IOException("ارتباط با سرور قطع شد");
                }
                publish();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (mine == session.get()) fail(e);
                return;
            }
        }
    }

    private void publish() {
        TunnelState.fec = tunnel.fec;
        TunnelState.port = tunnel.port;
    }

    /** The account's server config from the API (cached per server), or the imported one. */
    private TunnelConfig config() throws Exception {
        Store store = App.store(this);
        if (Store.MODE_IMPORTED.equals(store.mode())) {
            TunnelConfig cfg = ConfParser.parse(store.importedConf());
            if (store.importedRouting() != null) cfg.routing = store.importedRouting();
            return cfg;
        }
        String id = store.selectedServer();
        if (!Models.safeId(id)) throw new IOException("اول یک سرور انتخاب کن");
        if (store.privateKey() == null || store.publicKey() == null) {
            TunnelState.busy = "در حال ساخت کلید…";
            String[] pair = Native.genkey(this);
            store.setKeyPair(pair[0], pair[1]);
        }
        TunnelState.busy = "در حال گرفتن تنظیمات سرور…";
        try {
            JSONObject res = Api.call(store, "POST", "/api/v1/client/servers/" + id + "/config",
                    new JSONObject().put("publicKey", store.publicKey()), store.token());
            TunnelConfig cfg = TunnelConfig.fromApi(res, store.privateKey());
            store.setCachedConfig(id, cfg.toJson().toString());
            return cfg;
        } catch (Api.Error e) {
            // Only an unreachable site falls back to the cached config; a refusal ends the attempt.
            String cached = store.cachedConfig(id);
            if (e.status != 0 || cached == null) throw e;
            Log.w("سایت در دسترس نیست؛ تنظیمات ذخیره‌شده‌ی سرور به کار می‌رود");
            return TunnelConfig.fromJson(new JSONObject(cached));
        }
    }

    /** Back to OFF with the error that HOME shows in its error card. */
    private void fail(Exception e) {
        TunnelState.error = e.getMessage() == null || e.getMessage().isEmpty() ? "اتصال برقرار نشد" : e.getMessage();
        TunnelState.errorCode = e instanceof Api.Error ? ((Api.Error) e).code : null;
        Log.w("اتصال برقرار نشد: " + TunnelState.error);
        disconnect();
    }

    private void disconnect() {
        stopTunnel();
        TunnelState.reset();
        TunnelState.phase = TunnelState.Phase.OFF;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void stopTunnel() {
        if (tunnel != null) {
            tunnel.stop();
            tunnel = null;
            Log.w("اتصال قطع شد");
        }
    }

    Builder newBuilder() {
        return new Builder();
    }

    /** Keeps the service in the foreground with a notification showing text. */
    void foregroundNow(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "اتصال", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle("ZenriVo")
                .setContentText(text)
                .setContentIntent(openAppIntent())
                .setOngoing(true)
                .build();
        startForeground(1, n);
    }

    PendingIntent openAppIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
