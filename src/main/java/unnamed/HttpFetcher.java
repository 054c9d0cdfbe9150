/*
 * Fetches one URL on its own thread with up to six attempts, through proxyHost (mode 0) or
 * directly (any other mode), and flips the mode after each failed attempt. A caller constructs it,
 * may call setHeader, calls begin, then polls getStatus until it is non-zero and reads
 * getResponse. A body is kept only after a 200 reply whose bytes do not contain the reject marker.
 * cancel, called from another thread, ends the loop after the current attempt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpFetcher extends Thread {
  /** The CMWAP proxy host; the JAD property Network.PROXY_PROPERTY replaces it. */
  public static String proxyHost = "10.0.0.172";
  
  /**
   * 0 while running; set once after the loop to 1 when a body was kept or 2 when every attempt
   * failed.
   */
  private byte status = 0;
  
  /**
   * Stays null until an attempt is accepted; a non-null value also ends the retry loop.
   */
  private byte[] response = null;
  
  /**
   * Non-null turns each attempt into a POST that sends these bytes.
   */
  private byte[] postData = null;
  
  private String url = null;
  
  private byte connectionMode = 0;
  
  /**
   * Counts started attempts; cancel sets it to 6 so the loop condition fails at the next check.
   */
  private volatile byte attempts;
  
  /**
   * A null marker turns the content check off.
   */
  private String rejectMarker = "<wml>";
  
  /**
   * One optional extra request header, sent only when the name is non-null.
   */
  private String headerName;
  
  private String headerValue;
  
  /**
   * Held in a field so cancel can close it from another thread.
   */
  private HttpConnection connection = null;
  
  public HttpFetcher(String url, byte[] postData, byte connectionMode) {
    this(url, postData, connectionMode, "<wml>");
  }
  
  private HttpFetcher(String url, byte[] postData, byte connectionMode, String rejectMarker) {
    this.status = 0;
    this.url = url;
    this.connectionMode = connectionMode;
    this.postData = postData;
    this.rejectMarker = rejectMarker;
  }
  
  public final byte getStatus() {
    return this.status;
  }
  
  public final byte[] getResponse() {
    return this.response;
  }
  
  /**
   * Read at the start of each attempt, so a later call affects the attempts that follow it.
   */
  public final void setHeader(String headerName, String headerValue) {
    this.headerName = headerName;
    this.headerValue = headerValue;
  }
  
  public final void begin() {
    start();
  }
  
  public final void run() {
    while (this.attempts < 6 && this.response == null) {
      try {
        synchronized (this) {
          this.attempts++;
        } 
        String target = this.url;
        InputStream inputStream = null;
        try {
          StringBuffer address = new StringBuffer();
          // Mode 0 sends the request through the proxy (proxyHost) with the real host in X-Online-Host.
          if (this.connectionMode == 0) {
            address.append("http://");
            address.append(proxyHost);
            String path = target.substring(7);
            String host = (path.indexOf('/') < 0) ? path : path.substring(0, path.indexOf('/'));
            if (path.indexOf('/') >= 0)
              path = path.substring(path.indexOf('/')); 
            address.append(path);
            this.connection = (HttpConnection)Connector.open(address.toString());
            this.connection.setRequestProperty("X-Online-Host", host);
          } else {
            this.connection = (HttpConnection)Connector.open(target);
          } 
          if (this.headerName != null)
            this.connection.setRequestProperty(this.headerName, this.headerValue); 
          // Method and headers are set before the body is written to the output stream.
          if (this.postData != null) {
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            this.connection.setRequestProperty("Content-Length", "" + this.postData.length);
            OutputStream outputStream = ((OutputConnection)this.connection).openOutputStream();
            outputStream.write(this.postData);
            outputStream.close();
          } 
          // Any other code leaves response null, so this attempt counts as failed.
          if (this.connection.getResponseCode() == 200) {
            inputStream = ((InputConnection)this.connection).openInputStream();
            int length;
            byte[] data;
            // A length of -1 means unknown, so bytes are read until end of stream; otherwise
            // exactly that many are read.
            if ((length = (int)((ContentConnection)this.connection).getLength()) == -1) {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              int read;
              while ((read = inputStream.read()) != -1)
                buffer.write(read); 
              data = buffer.toByteArray();
              buffer.close();
            } else {
              data = new byte[length];
              for (int index = 0; index < length; index++) {
                int read = inputStream.read();
                // A body shorter than its length fails the attempt.
                if (read == -1)
                  throw new java.io.EOFException(); 
                data[index] = (byte)read;
              } 
            } 
            // A response containing the marker is treated as a failed fetch.
            boolean rejected = false;
            if (this.rejectMarker != null) {
              for (int start = 0; start < data.length; start++) {
                int matched;
                // Compares each byte with a marker char, stopping at the first mismatch or the end
                // of data.
                for (matched = 0; matched < this.rejectMarker.length() && matched + start < data.length && data[matched + start] == this.rejectMarker.charAt(matched); matched++);
                if (matched == this.rejectMarker.length())
                  rejected = true; 
              } 
            } 
            if (!rejected) {
              this.response = data;
            } 
          } 
        } finally {
          if (inputStream != null)
            inputStream.close(); 
          if (this.connection != null)
            this.connection.close(); 
        } 
      } catch (Exception exception) {
        exception.printStackTrace();
      } finally {
        // Starting in mode 0, six failed attempts alternate 0, 1, 0, 1, 0, 1.
        if (this.response == null)
          this.connectionMode = (this.connectionMode == 0) ? (byte)1 : (byte)0; 
      } 
    } 
    if (this.response == null) {
      this.status = 2;
    } else {
      this.status = 1;
    } 
  }
  
  public final synchronized void cancel() {
    try {
      this.attempts = 6;
      this.connection.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
}
