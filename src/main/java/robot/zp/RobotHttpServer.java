/*
 * Runs a small HTTP endpoint that turns a JSON POST into a robot room-join call on the game
 * controller. The caller calls start(port) to bind the socket, register JoinRoomHandler and attach
 * a fixed worker pool, and later calls stop() to release both. For each request, JoinRoomHandler
 * reads the body as UTF-8 and parses it with the shared Gson instance. It copies robotid, roomid
 * and groupid into a TObject and passes them to processWebGroupJoin. The result's code and message
 * go back as a JSON object.
 */
package robot.zp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.robot.Global;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 机器人HTTP服务器
 * 
 * 提供HTTP接口用于接收外部请求
 */
public class RobotHttpServer {
    private static final Logger log = Logger.getLogger(RobotHttpServer.class);
    /**
     * Size of the fixed pool, so at most this many requests are handled at once; further ones wait
     * in the pool's queue.
     */
    private static final int WORKER_THREADS = 8;
    /**
     * Used twice in stop(): as the seconds the server may spend finishing exchanges, and as the
     * seconds to wait for the pool to drain.
     */
    private static final int STOP_DELAY = 2;
    
    private HttpServer server;
    private ExecutorService executor;
    /**
     * LONG_OR_DOUBLE makes whole JSON numbers parse as Long rather than Double. A numeric roomid
     * 123 then becomes the string "123" rather than "123.0". The same instance is shared by every
     * worker thread, which Gson supports.
     */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    
    /**
     * 启动HTTP服务器
     * 
     * @param port 监听端口
     * @throws IOException 启动失败
     */
    public void start(int port) throws IOException {
        // Backlog 0 lets the platform pick its default queue length for pending connections.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(Config.HTTP_PATH_JOIN_ROOM, new JoinRoomHandler());
        // The pool is created per start() and owned by this object, so stop() must shut it down or
        // its threads keep running.
        executor = Executors.newFixedThreadPool(WORKER_THREADS);
        server.setExecutor(executor);
        server.start();
        log.info("RobotHttpServer已启动，监听端口：" + port + "，路径：" +
                Config.HTTP_PATH_JOIN_ROOM + "，工作线程：" + WORKER_THREADS);
    }
    
    /**
     * 停止HTTP服务器
     */
    public void stop() {
        if (server != null) {
            // Nulling the field makes a second stop() skip this block instead of stopping an
            // already stopped server.
            server.stop(STOP_DELAY);
            server = null;
        }
        if (executor != null) {
            executor.shutdown();
            try {
                // Orderly shutdown first; if tasks are still running after the delay, shutdownNow
                // interrupts them.
                if (!executor.awaitTermination(STOP_DELAY, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag so the caller of stop() can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
        log.info("RobotHttpServer已停止");
    }
    
    /**
     * 处理机器人加入房间请求的Handler
     * 
     * 路由: POST /robot/joinRoom
     * 请求体: {"robotid": 1001, "roomid": "1958272861280497664", "groupid": 1}
     * 响应: {"code": 0, "message": "success"} 或 {"code": -1, "message": "..."}
     */
    private class JoinRoomHandler implements HttpHandler {
        
        /**
         * Rejects non-POST with 405, and returns 400 when the body parses to null (for example an
         * empty body) or a key is missing. Any exception, such as malformed JSON or a non-numeric
         * robotid failing the Number cast, is logged and answered with HTTP 200 and code 500 in
         * the body; a normal result is also sent with HTTP 200.
         */
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // 校验请求方法
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                writeJsonResponse(exchange, 405, buildErrorResponse("Method Not Allowed", "只支持POST请求"));
                return;
            }
            
            // Filled only by the success path or the catch block; the early 400/405 branches write
            // their own body and return.
            Map<String, Object> respData = new HashMap<>();
            
            try {
                // 读取请求体
                String body = readRequestBody(exchange);
                log.info("HTTP 收到加入房间请求：" + body);
                
                // 解析JSON参数
                Map<String, Object> data = gson.fromJson(body, Map.class);
                if (data == null) {
                    writeJsonResponse(exchange, 400, buildErrorResponse("Bad Request", 
                            "请求体为空或非合法JSON"));
                    return;
                }
                
                // 提取必要参数
                Number robotIdNum = (Number) data.get("robotid");
                Object roomIdObj = data.get("roomid");
                Number groupIdNum = (Number) data.get("groupid");
                
                // Only absence is checked here; a value of the wrong type surfaces later as a
                // ClassCastException.
                if (robotIdNum == null || roomIdObj == null || groupIdNum == null) {
                    writeJsonResponse(exchange, 400, buildErrorResponse("Bad Request", 
                            "缺少必要参数 robotid/roomid/groupid"));
                    return;
                }
                
                int robotId = robotIdNum.intValue();
                // String.valueOf keeps a JSON string roomid as-is and turns a numeric one into its
                // decimal text.
                String roomId = String.valueOf(roomIdObj);
                int groupId = groupIdNum.intValue();
                
                // 构建TObject参数
                ITObject params = TObject.newInstance();
                params.putInt("robotid", robotId);
                params.putString("roomid", roomId);
                params.putInt("groupid", groupId);
                
                // 调用Service处理
                ITObject result = ((EXGameController) Global.gameCtr)
                        .processWebGroupJoin(robotId, roomId, groupId, params);
                
                // 构建响应
                int code = result.containsKey("code") ? result.getInt("code") : 0;
                // A result without code or message is reported as code 0 and "success".
                String message = result.containsKey("message") ? result.getString("message") : "success";
                
                // 将结果写入Map用于JSON序列化
                respData.put("code", code);
                respData.put("message", message);
                
            } catch (Exception e) {
                log.error("HTTP处理加入房间请求异常", e);
                respData.put("code", 500);
                respData.put("message", "服务器内部错误: " + e.getMessage());
            }
            
            // 写入响应
            writeJsonResponse(exchange, 200, respData);
        }
        
        /**
         * 读取HTTP请求体
         *
         * @param exchange HTTP交换对象
         * @return 请求体字符串
         * @throws IOException 读取失败
         */
        private String readRequestBody(HttpExchange exchange) throws IOException {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop; the whole body is buffered in
            // memory.
            while ((n = in.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
            in.close();
            // Bytes are decoded only after the full body is collected, so a multi-byte character
            // split across two reads is not broken.
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        
        /**
         * 写入JSON响应
         *
         * @param exchange HTTP交换对象
         * @param httpCode HTTP状态码
         * @param data     响应数据
         * @throws IOException 写入失败
         */
        private void writeJsonResponse(HttpExchange exchange, int httpCode, Map<String, Object> data)
                throws IOException {
            String json = gson.toJson(data);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The exact byte length is sent up front, so the body must be written in full before
            // close.
            exchange.sendResponseHeaders(httpCode, bytes.length);
            
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            // Closing the body stream completes the exchange.
            out.close();
        }
        
        /**
         * 构建错误响应
         *
         * @param error   错误标识
         * @param message 错误消息
         * @return 错误响应Map
         */
        private Map<String, Object> buildErrorResponse(String error, String message) {
            // The error shape adds an "error" field and always uses code -1, unlike the success
            // and 500 bodies.
            Map<String, Object> data = new HashMap<>();
            data.put("code", -1);
            data.put("error", error);
            data.put("message", message);
            return data;
        }
    }
}
