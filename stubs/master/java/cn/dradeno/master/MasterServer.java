// Stands in for the shop master (the shop's POS server) the app talks to: ZMQ REP for the RPC
// services, ZMQ PUB for table-updated/sys-notify, HTTP for files and the cloud API, all over the
// MariaDB of stubs/master. Started by stubs/master/start; argument: the settings file.
package cn.dradeno.master;

import cn.dradeno.rpc.model.Message2;
import cn.dradeno.rpc.model.MessageTemplate;
import cn.dradeno.rpc.model.Request2;
import cn.dradeno.rpc.model.RequestTemplate;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.model.ResponseTemplate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.msgpack.MessagePack;
import org.zeromq.ZMQ;

public final class MasterServer implements MasterServices.Publisher {

    private final MessagePack msgpack = new MessagePack();
    private final ZMQ.Socket pub;

    private MasterServer(ZMQ.Socket pub) {
        this.pub = pub;
    }

    public static void main(String[] args) throws Exception {
        // msgpack's javassist template builder cannot compile the @Message template of
        // SyncTableData on this JDK; its reflection builder can.
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
        MasterSettings settings = new MasterSettings(new File(args.length > 0 ? args[0] : "stubs/master/master.properties"));
        String host = settings.get("bind.host");

        MasterDb db = new MasterDb(settings);
        db.load(new File(settings.get("schema.file")));

        HttpStandIn http = new HttpStandIn(host, settings.getInt("http.port"));
        http.route("/files/", HttpStandIn.files(settings.dir("files.dir")));
        new CloudStandIn(settings).register(http);
        http.start();

        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket pub = context.socket(ZMQ.PUB);
        pub.setLinger(0);
        pub.bind("tcp://" + host + ":" + settings.getInt("pub.port"));
        ZMQ.Socket rep = context.socket(ZMQ.REP);
        rep.setLinger(0);
        rep.bind("tcp://" + host + ":" + settings.getInt("rpc.port"));

        MasterServer server = new MasterServer(pub);
        MasterServices services = new MasterServices(settings, db, server);
        log("ready: rpc " + settings.get("rpc.port") + ", pub " + settings.get("pub.port") + ", http " + settings.get("http.port")
                + ", tables " + db.syncedTables().size());

        while (!Thread.currentThread().isInterrupted()) {
            byte[] bytes = rep.recv(0);
            if (bytes != null) {
                rep.send(server.answer(services, bytes), 0);
            }
        }
    }

    private byte[] answer(MasterServices services, byte[] bytes) {
        long start = System.currentTimeMillis();
        Response2 rsp = new Response2();
        MasterServices.Call call = new MasterServices.Call();
        try {
            Request2 req = msgpack.read(bytes, new RequestTemplate());
            call.id = req.getId();
            call.service = Fields.get(req, "service");
            call.method = Fields.get(req, "method");
            call.payload = Fields.get(req, "payload");
            call.shopId = Fields.<Integer>get(req, "timeout");
            call.token = Fields.get(req, "token");
            Fields.set(rsp, "id", call.id);
            Fields.set(rsp, "data", services.handle(call));
        } catch (MasterServices.Failure e) {
            rsp.setErrno(e.errno);
            rsp.setErrmsg(e.getMessage());
        } catch (IOException | RuntimeException e) {
            rsp.setErrno(MasterServices.BAD_REQUEST);
            rsp.setErrmsg(e.toString());
        }
        String method = call.method == null ? "" : call.method;
        log(call.service + " [" + (method.length() > 60 ? method.substring(0, 60) + "..." : method) + "] shop " + call.shopId
                + " token " + call.token + " -> errno " + rsp.getErrno() + (rsp.getErrno() != 0 ? " " + rsp.getErrmsg() : "")
                + " (" + rsp.getDataLength() + " bytes, " + (System.currentTimeMillis() - start) + " ms)");
        try {
            return msgpack.write(rsp, new ResponseTemplate());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void publish(String topic, String id, byte[] data, String owner) {
        Message2 msg = id == null || id.isEmpty() ? new Message2() : new Message2(id);
        Fields.set(msg, "topic", topic);
        Fields.set(msg, "data", data);
        Fields.set(msg, "owner", owner == null ? "" : owner);
        try {
            pub.send(msgpack.write(msg, new MessageTemplate()), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        log("published " + topic + " id " + msg.getId() + " owner " + msg.getOwner());
    }

    private static void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
        System.out.flush();
    }
}
