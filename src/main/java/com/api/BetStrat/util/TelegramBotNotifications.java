/*
 * Posts text messages to a chat through the Telegram Bot API. Spring builds the component once
 * from the telegram.* settings, and the constructor copies them into static fields so that callers
 * can use the static sendToTelegram without holding the bean. Each message goes out as one JSON
 * POST, and the outcome is only written to the log.
 */
package com.api.BetStrat.util;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends messages through the Telegram Bot API (sendMessage, HTML parse mode), with the settings telegram.*
 */
@Component
public class TelegramBotNotifications {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelegramBotNotifications.class);
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    private static String apiUrl;
    private static String botToken;
    private static String chatId;

    /**
     * The static fields are set only here, so sendToTelegram depends on Spring having built this
     * bean before it is called.
     */
    public TelegramBotNotifications(@Value("${telegram.api.url}") String apiUrl, @Value("${telegram.bot.token}") String botToken,
                                    @Value("${telegram.chat.id}") String chatId) {
        TelegramBotNotifications.apiUrl = apiUrl;
        TelegramBotNotifications.botToken = botToken;
        TelegramBotNotifications.chatId = chatId;
    }

    public static void sendToTelegram(String message) {
        HttpPost request = new HttpPost(apiUrl + "/bot" + botToken + "/sendMessage");
        // In HTML parse mode Telegram reads tags in the text as formatting, so the message has to
        // be valid for that mode.
        JSONObject body = new JSONObject().put("chat_id", chatId).put("text", message).put("parse_mode", "HTML");
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

        // Any status, including an error status, is only logged, and an IOException is logged and
        // swallowed, so the caller never learns whether the message was delivered.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from Telegram: " + response.getStatusLine().toString());
        } catch (IOException e) {
            LOGGER.error("Error sending message to Telegram: " + e.getMessage());
        }
    }
}
