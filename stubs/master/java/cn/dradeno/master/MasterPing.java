// Part of the shop master stand-in: stubs/master/start runs it to wait until the server answers
// sys.ping, through the app's own RpcClient. Argument: the endpoint; exit 0 on "pong".
package cn.dradeno.master;

import cn.dradeno.rpc.model.Request2;
import cn.dradeno.rpc.model.Response2;
import cn.dradeno.rpc.util.RpcClient;

import java.nio.charset.StandardCharsets;

public final class MasterPing {

    private MasterPing() {
    }

    public static void main(String[] args) {
        Request2 req = new Request2();
        req.setService("sys.ping");
        Response2 rsp = RpcClient.call(null, args.length > 0 ? args[0] : "tcp://127.0.0.1:5570", 1, req);
        boolean pong = rsp.getErrno() == 0 && rsp.getData() != null
                && "pong".equals(new String(rsp.getData(), StandardCharsets.UTF_8));
        System.exit(pong ? 0 : 1);
    }
}
