/*
 * Handles NOTIFY_STOP intents by sending a stop event for every stored meter row that has a
 * trackId. Each row gets its own HTTP client and POST, and the row is deleted only when the server
 * answers 202. Rows that fail stay in MeterStore and are sent again on the next NOTIFY_STOP. For
 * any other status with a body, it reads the response, unzips it when the server marks it gzip,
 * and parses it as XML. It then logs the description attribute of the first error element. Auth
 * and endpoint are chosen as in the start service.
 */
package com.torraria.player.notifications;

import android.content.Intent;
import android.util.Log;

import com.torraria.player.PlayerModeManager;
import com.torraria.player.codec.Base64Encoder;
import com.torraria.player.metering.MeterRecord;
import com.torraria.player.metering.MeterStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sends playback stop notifications for all stored meter records and
 * deletes the records the server accepted.
 *
 */
public class StopNotificationService extends ANotificationService {
    
    public StopNotificationService() {
        super(StopNotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Has to run first, so that getBAValue sees the auth from this intent's extras.
        super.onHandleIntent(intent);
        
        boolean isDebug = PlayerModeManager.getInstance().isEnabled();
        if (isDebug) {
            Log.v("StopNotificationService", "Starting service...");
        }
        
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && action != null && action.equals("com.torraria.player.NOTIFY_STOP")) {
            MeterStore mstor = new MeterStore(this);
            // getAllRecords reads all rows into a list before the loop starts, so deleting rows
            // inside the loop does not change what gets sent.
            for (MeterRecord mr:mstor.getAllRecords()) {
                BasicHttpParams p = new BasicHttpParams();
                HttpConnectionParams.setSocketBufferSize(p, 2048);
                DefaultHttpClient hc = new DefaultHttpClient(p);
                BasicHttpContext ctxt = new BasicHttpContext();
                HttpPost post = new HttpPost(getUrl());
                String userAgent = "Mozilla/5.0 (SmartScreens; U; Linux) Metro/AN1.0.0.0.1 0.0.0.1";
                post.addHeader("User-Agent", userAgent);
                post.addHeader("Content-Type", "application/json");
                post.addHeader("Authorization", MessageFormat.format("Basic {0}", Base64Encoder.encodeString(getBAValue(this.getApplicationContext()))));

                StringEntity ent = null;
                String body = new PlaybackStopEvent(mr).toJson().toString();

                if (isDebug) {
                    Log.v("StopNotificationService", "URL: " + getUrl());
                    // The logged seconds use integer division, so 65400 ms shows as 65; the event
                    // body itself reports at least 1.
                    Log.v("StopNotificationService", "Sending MeterData: " + body + "Time played was " + ((mr.getDuration()/1000)) + " seconds.");
                }
                try {
                    ent = new StringEntity(body);
                } catch (UnsupportedEncodingException exception) {
                    Log.e("StopNotificationService", "Exception creating JSON body.");
                }
                post.setEntity(ent);
                
                boolean bDeleteRecord = false;
                // Keeps -1 when execute throws. error stays null unless the XML has a matching
                // attribute.
                int statusCode = -1;
                String error = null;
                try {
                    HttpResponse response = hc.execute(post, ctxt);
                    HttpEntity rEntity = response.getEntity();

                    statusCode = response.getStatusLine().getStatusCode();
                    if (isDebug) {
                        Log.v("StopNotificationService", "Metering- response code: " + statusCode);
                    }

                    if (statusCode == 202) { // Only delete the record if the server accepted it.
                        bDeleteRecord = true;
                    } else {
                        if (rEntity != null) {
                            // Holds the body in memory so that it can be read twice: once by the
                            // debug log through EntityUtils.toString, and once by the XML parser.
                            HttpEntity bufferedEntity = new BufferedHttpEntity(rEntity);
                            // If the compression header is present, the body we received was compressed. Read it with a GZIPInputStream.
                            BufferedInputStream bodyStream = null;
                            // The Content-Encoding header decides: "gzip" in any case is unzipped,
                            // and an absent or different encoding is read as is.
                            if (bufferedEntity.getContentEncoding() != null && "gzip".equalsIgnoreCase(bufferedEntity.getContentEncoding().getValue())) {
                                bodyStream = new BufferedInputStream(new GZIPInputStream(bufferedEntity.getContent()), 8192);
                            } else {
                                bodyStream = new BufferedInputStream(bufferedEntity.getContent(), 8192);
                            }
                            if (isDebug) {
                                Log.v("StopNotificationService", "Metering- response: " + EntityUtils.toString(bufferedEntity));
                            }
                            
                            try {
                                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                // Entity references stay in the tree as reference nodes instead of
                                // being replaced by their text.
                                dbFactory.setExpandEntityReferences(false);
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                Document doc = dBuilder.parse(bodyStream);

                                // Null when the document has no error element or that element has
                                // no description attribute.
                                error = getNodeAttribute(doc, "error", "description");                           
                            } catch (ParserConfigurationException e) {
                                Log.e("StopNotificationService", "METERING: ParserConfigurationException while processing metering request.");
                            } catch (SAXException e) {
                                Log.e("StopNotificationService", "METERING: SAXException while processing metering request. " + e);
                            } catch (IOException e) {
                                Log.e("StopNotificationService", "METERING: IOException while processing metering request.");
                            }
                            // Logged at error level for every non-202 response that has a body,
                            // even when parsing failed and the message is null.
                            Log.e("StopNotificationService", "An error occurred while parsing. Message: " + error); 
                        } else {
                            // A non-202 response without a body is not parsed; the request is
                            // aborted instead.
                            post.abort();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("StopNotificationService", "UnsupportedEncodingException while making meter request. " + e);
                } catch (ClientProtocolException e) {
                    Log.e("StopNotificationService", "ClientProtocolException while making meter request. " + e);
                } catch (IOException e) {
                    Log.e("StopNotificationService", "IOException while making meter request. URL: " + getUrl() + " " + e);
                }
                // Runs for every row, whether the request succeeded, failed with a status, or
                // threw.
                hc.getConnectionManager().shutdown();
                
                // The row is deleted by the same trackId and start time key only after a 202;
                // every other outcome keeps it for the next pass.
                if (bDeleteRecord) {
                    mstor.delete(mr.getTrackId(), mr.getStarted());
                }
            }
        } else {
            stopSelf();
        }
    }

    // Returns the value of the named attribute of the first matching node.
    private String getNodeAttribute(Document doc, String nodeName, String attributeName) {
        // Takes the first element with that tag in document order, at any depth.
        NodeList nl = doc.getElementsByTagName(nodeName);
        Node node = nl.item(0);
        if (node == null) {
            return null;
        }
        NamedNodeMap nnm = node.getAttributes();
        String v = null;
        
        // Checks every attribute by name. The method returns null when none matches, for example
        // <error code="5" description="bad"/> with "description" gives "bad".
        for (int i = 0; i < nnm.getLength(); i++) {
            Attr att = (Attr) nnm.item(i);
            if (att.getName().equals(attributeName)) {
                v = att.getValue();
            }
        }    
        return v;
    }
    private String getUrl() {
        // Same switch as the start service, pointing at the playbackStop path.
        if (isInt()) {
            return "http://notify-int.metering.example:8080/notification/event/user/playbackStop";
        } else {
            return "https://auth.metering.example/notification/event/user/playbackStop";
        }
    }
}
