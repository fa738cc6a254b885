/*
 * Connects one account to an MQTT broker through the Paho client, sends text to that account's
 * client topic and hands incoming commands to the application. connect builds the client, applies
 * options and any credentials, subscribes to the account's server topic and the broadcast topic,
 * and sets the isConnected flag. The inner callback handler keeps that flag in step with the
 * library: connectionLost clears it, and connectComplete sets it and, after an automatic
 * reconnect, schedules a resubscription on a single-thread executor. Payloads other than "0" go to
 * Main.read on the JavaFX thread, and each status change asks portal.instance, when it exists, to
 * refresh.
 */
package cc.evnolia.tool;

import cc.evnolia.controller.Main;
import cc.evnolia.controller.portal;

import com.google.gson.Gson;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT Client
 * 實現自動重連和狀態同步功能
 */
public class MqttClient {
    /**
     * Read once when the class is initialised, so Main.setting must already be loaded by then, and
     * a later change of the broker setting is not seen by this class.
     */
    private static final String BROKER_URL = Main.setting.getMqttBroker();
    private static final String CLIENT_TOPIC_PREFIX = "evnolia/client/";
    private static final String SERVER_TOPIC_PREFIX = "evnolia/server/";
    private static final String BROADCAST_TOPIC = "evnolia/broadcast";
    
    // 認證信息
    private String username;
    /**
     * Paired with username; connect sends credentials only when both are non-null, so
     * setCredentials has to be called before connect to take effect.
     */
    private String password;
    
    /**
     * Fully qualified because this class shares Paho's simple name; a new client is created on
     * each connect and is null before that, which is why publish, disconnect and isConnected all
     * check for null.
     */
    private org.eclipse.paho.client.mqttv3.MqttClient mqttClient;
    private String clientId;
    private String publishTopic;
    private String subscribeTopic;
    /**
     * Set by connect and connectComplete, cleared by a failed connect, connectionLost and
     * disconnect; publish and isConnected() read it together with Paho's own connection state.
     */
    private boolean isConnected = false;
    /**
     * Set in connectComplete before a resubscription is scheduled and cleared in that task's
     * finally block, so at most one scheduled resubscription is pending at a time.
     */
    private volatile boolean isResubscribing = false; // 防止重复resubscribe
    
    /**
     * Has one thread, so scheduled resubscriptions run one after another and never overlap.
     */
    private ScheduledExecutorService reconnectExecutor;
    private Gson gson = new Gson();
    
    public MqttClient(String accountId) {
        // The millisecond suffix gives each instance its own client id, e.g. account "a1" at time
        // 1234 gives "a1_1234", so two instances for one account are unlikely to share an id at
        // the broker.
        this.clientId = accountId + "_" + System.currentTimeMillis();
        // Outgoing messages go to evnolia/client/<accountId>, and commands arrive on
        // evnolia/server/<accountId>.
        this.publishTopic = CLIENT_TOPIC_PREFIX + accountId;
        this.subscribeTopic = SERVER_TOPIC_PREFIX + accountId;
        // Created here rather than in connect; connectComplete uses it only for the delayed
        // resubscription.
        this.reconnectExecutor = Executors.newSingleThreadScheduledExecutor();
    }
    
    /**
     * 設置MQTT認證信息
     * @param username MQTT用戶名
     * @param password MQTT密碼
     */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    /**
     * 連接到MQTT broker，支援用戶名密碼認證
     */
    public void connect() {
        try {
            System.out.println("MQTT Client connecting to broker: " + BROKER_URL);
            System.out.println("Client ID: " + clientId);
            System.out.println("Publish Topic: " + publishTopic);
            System.out.println("Subscribe Topic: " + subscribeTopic);
            
            // In-flight QoS 1 state is kept only in memory and is lost when the process ends.
            MemoryPersistence persistence = new MemoryPersistence();
            mqttClient = new org.eclipse.paho.client.mqttv3.MqttClient(BROKER_URL, clientId, persistence);
            
            MqttConnectOptions connOpts = new MqttConnectOptions();
            // With a clean session the broker drops this client's subscriptions when the
            // connection ends, which is why connectComplete subscribes again after an automatic
            // reconnect.
            connOpts.setCleanSession(true);
            connOpts.setKeepAliveInterval(60);
            // Automatic reconnect makes Paho call connectComplete with reconnect set to true after
            // a lost connection; this class has no reconnect loop of its own.
            connOpts.setAutomaticReconnect(true);
            connOpts.setConnectionTimeout(30); // 連接超時30秒
            connOpts.setMaxInflight(10); // 飛行中消息數量上限
            
            // 設置用戶名密碼認證（如果提供）
            if (username != null && password != null) {
                connOpts.setUserName(username);
                connOpts.setPassword(password.toCharArray());
                System.out.println("MQTT authentication set for user: " + username);
            }
            
            // 設置回調處理器
            mqttClient.setCallback(new MqttCallbackHandler());
            
            // Blocks until the broker accepts the connection or the 30-second timeout passes; on
            // failure the catch below runs and neither subscription is made.
            mqttClient.connect(connOpts);
            
            // 訂閱服務端指令
            mqttClient.subscribe(subscribeTopic, 1);
            System.out.println("Subscribed to: " + subscribeTopic);
            
            // 訂閱廣播消息
            mqttClient.subscribe(BROADCAST_TOPIC, 1);
            
            // connectComplete also sets this flag, so it is true after a successful connect
            // whichever runs first.
            isConnected = true;
            // portal.instance may not exist yet, so the status refresh is skipped when it is null.
            if (portal.instance != null) {
                portal.instance.updateStatus();
            }
            System.out.println("MQTT Client connected successfully");
            
        } catch (Exception e) {
            System.err.println("Failed to connect MQTT client: " + e.getMessage());
            e.printStackTrace();
            isConnected = false;
            
                            // 在JavaFX Platform中執行以避免線程安全問題
                if (e.getMessage() != null && (e.getMessage().contains("未獲授權") || 
                    e.getMessage().contains("Not authorized") || 
                    e.getMessage().contains("Authentication failed") ||
                    e.getCause() instanceof MqttSecurityException)) {
                    
                    // An authentication failure is recognised by its message text or by a
                    // MqttSecurityException cause, and only then is Main's handler called; any
                    // other connect failure is only logged and leaves isConnected false.
                    Platform.runLater(() -> {
                        Main.handleMqttAuthenticationError();
                    });
                }
        }
    }
    
    /**
     * 發送MQTT消息到服務端
     * @param message 要發送的消息內容
     */
    public void publish(String message) {
        try {
            // Needs both the flag and Paho's own state; otherwise the message is only logged and
            // dropped, as there is no queue for sending it later.
            if (isConnected && mqttClient != null && mqttClient.isConnected()) {
                System.out.println("MQTT publish: " + message);
                
                // UTF-8 bytes match the decoding in messageArrived; getBytes can throw a checked
                // exception, which the catch below handles.
                MqttMessage mqttMessage = new MqttMessage(message.getBytes("UTF-8"));
                mqttMessage.setQos(1); // 確保至少一次交付
                
                mqttClient.publish(publishTopic, mqttMessage);
            } else {
                System.err.println("MQTT client not connected, message will be lost");
            }
            
        } catch (Exception e) {
            System.err.println("Failed to publish MQTT message: " + e.getMessage());
            // The flag follows the library: a failed publish on a live connection leaves it true,
            // and after a lost connection it stays false until connectComplete sets it again.
            isConnected = mqttClient.isConnected();
        }
    }
    
    /**
     * 手動重連建議
     * 由於採用MQTT自動重連機制，手動重連不再推薦
     */
    public void manualReconnect() {
        // Does nothing but log; reconnection is left to the automatic reconnect turned on in
        // connect.
        System.out.println("Manual reconnect requested, but relying on MQTT automatic reconnection");
    }
    
    /**
     * 斷開MQTT連接
     */
    public void disconnect() {
        try {
            // Cleared first so publish stops sending at once, even if a later step throws.
            isConnected = false;
            
            if (reconnectExecutor != null) {
                // Stops the executor from taking new tasks.
                reconnectExecutor.shutdown();
            }
            
            if (mqttClient != null && mqttClient.isConnected()) {
                // A DISCONNECT is sent only on a live connection; calling it on a lost one is
                // skipped.
                mqttClient.disconnect();
            }
            // Closed also while the connection is lost, which stops the automatic reconnection.
            if (mqttClient != null) {
                mqttClient.close();
            }
            
            if (portal.instance != null) {
                portal.instance.updateStatus();
            }
            
            System.out.println("MQTT Client disconnected");
            
        } catch (Exception e) {
            // Errors are only logged; isConnected is already false by this point.
            System.err.println("Error disconnecting MQTT client: " + e.getMessage());
        }
    }
    
    /**
     * 檢查連接狀態
     * @return 是否已連接
     */
    public boolean isConnected() {
        // Reports false for a client that was never connected (null) and whenever either the flag
        // or Paho reports no connection.
        return isConnected && mqttClient != null && mqttClient.isConnected();
    }
    
    /**
     * MQTT回調處理器
     */
    private class MqttCallbackHandler implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            System.out.println("MQTT connect complete. Reconnect: " + reconnect + ", Server: " + serverURI);
            
            // reconnect is false for the first connection, which connect subscribes itself; only
            // automatic reconnects need the resubscription.
            if (reconnect) {
                // 防止重复resubscribe，只有在非正在重订阅状态时才执行
                if (isResubscribing) {
                    System.out.println("Resubscription already in progress, skipping...");
                    // A task that is already pending subscribes on the live connection when it
                    // runs, so this reconnect can rely on it.
                    return;
                }
                
                isResubscribing = true;
                System.out.println("Reconnected to MQTT broker, resubscribing to topics...");
                
                // 延遲2秒後重新訂閱
                reconnectExecutor.schedule(() -> {
                    try {
                        // 使用简单重试机制，最多重试3次
                        for (int i = 0; i < 3; i++) {
                            if (mqttClient != null && mqttClient.isConnected()) {
                                try {
                                    // 重新訂閱topic
                                    mqttClient.subscribe(subscribeTopic, 1);
                                    System.out.println("Resubscribed to: " + subscribeTopic);
                                    
                                    mqttClient.subscribe(BROADCAST_TOPIC, 1);
                                    System.out.println("Resubscribed to: " + BROADCAST_TOPIC);
                                    
                                    System.out.println("✓ MQTT reconnection and resubscription completed successfully");
                                    break; // 成功後退出循環
                                    
                                } catch (Exception e) {
                                    System.err.println("Resubscription attempt " + (i + 1) + " failed: " + e.getMessage());
                                    // No sleep after the third failed attempt, so the task ends at
                                    // once.
                                    if (i < 2) { // 不是最後一次重试
                                        Thread.sleep(1000); // 等待1秒後重试
                                    }
                                }
                            } else {
                                System.out.println("Connection lost during resubscription attempt " + (i + 1));
                                // An attempt made while disconnected still counts toward the
                                // three.
                                Thread.sleep(1000);
                            }
                        }
                    } catch (Exception e) {
                        // Reached when a sleep is interrupted, which ends the retries early;
                        // subscribe errors are caught inside the loop.
                        System.err.println("Failed to resubscribe after reconnection: " + e.getMessage());
                    } finally {
                        // 确保总是重置标志
                        isResubscribing = false;
                    }
                }, 2000, TimeUnit.MILLISECONDS);
                
            } else {
                System.out.println("✓ MQTT initial connection completed successfully");
            }
            
            // 确保连接状态正确设置
            isConnected = true;
            if (portal.instance != null) {
                portal.instance.updateStatus();
            }
        }
        
        @Override
        public void connectionLost(Throwable cause) {
            System.err.println("MQTT connection lost: " + cause.getMessage());
            // Cleared so publish drops messages until connectComplete sets the flag again after
            // the automatic reconnect.
            isConnected = false;
            if (portal.instance != null) {
                portal.instance.updateStatus();
            }
            
            // 依賴MQTT內建的自動重連機制，不手動重連
            System.out.println("Waiting for MQTT automatic reconnection...");
        }
        
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            String messageContent = new String(message.getPayload(), "UTF-8");
            System.out.println("Received MQTT message: " + messageContent);

            // 更新最後通話時間
            Main.lastSpeak = System.currentTimeMillis() / 1000;

            // Every payload, "0" included, has already refreshed Main.lastSpeak in whole seconds;
            // only other payloads are passed to Main.read, queued onto the JavaFX thread because
            // this runs on Paho's callback thread.
            if (!messageContent.equals("0")) {
                Platform.runLater(() -> {
                    Main.read(messageContent);
                });
            }
        }
        
        /**
         * No action; publish does not follow delivery tokens.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // 消息發送完成回調
        }
    }
}
