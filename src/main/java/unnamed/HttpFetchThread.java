/*
 * Fetches one URL on a background thread and retries up to six times until it accepts a response;
 * callers poll the outcome as a status byte. A caller builds the object, may set one extra request
 * header, calls startFetch, then polls getStatus until it leaves 0. A status of 1 means getResult
 * holds the body, and 2 means no attempt succeeded. Each attempt opens an HttpConnection, either
 * through HttpFetcher.proxyHost or directly, and posts the body if one was given. It reads a 200
 * response and drops it if it contains the marker. After a failed attempt the routing mode flips.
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

public final class HttpFetchThread extends Thread {
   /**
    * 0 while running, 1 after a response was accepted, 2 after the loop ended without one; it is
    * set only once run finishes.
    */
   private byte status = 0;
   private byte[] result = null;
   private byte[] body = null;
   private String url = null;
   /**
    * 0 routes through the gateway; any other value opens the URL directly.
    */
   private byte mode = 0;
   /**
    * Volatile so that cancel, called from another thread, can set it to 6 and stop the loop in
    * run.
    */
   private volatile byte attempts;
   /**
    * Text whose presence in a response makes it unacceptable; null turns the check off.
    */
   private String marker = "<wml>";
   private String headerName;
   private String headerValue;
   private HttpConnection connection = null;

   public HttpFetchThread(String url, byte[] body, byte mode) {
      this(url, body, mode, "<wml>");
   }

   private HttpFetchThread(String url, byte[] body, byte mode, String marker) {
      this.status = 0;
      this.url = url;
      this.mode = mode;
      this.body = body;
      this.marker = marker;
   }

   public final byte getStatus() {
      return this.status;
   }

   public final byte[] getResult() {
      return this.result;
   }

   public final void setHeader(String name, String value) {
      this.headerName = name;
      this.headerValue = value;
   }

   public final void startFetch() {
      this.start();
   }

   public final void run() {
      // Both conditions are checked only between attempts, so an attempt in progress always runs
      // to its end.
      while(this.attempts < 6 && this.result == null) {
         try {
            synchronized(this) {
               ++this.attempts;
            }
            String target = this.url;
            InputStream input = null;

            try {
               StringBuffer address = new StringBuffer();
               if(this.mode == 0) {
                  // route through the WAP gateway and pass the real host in X-Online-Host
                  address.append("http://");
                  address.append(HttpFetcher.proxyHost);
                  String path;
                  String host = (path = target.substring(7)).indexOf('/') < 0?path:path.substring(0, path.indexOf('/'));
                  if(path.indexOf('/') >= 0) {
                     path = path.substring(path.indexOf('/'));
                  }

                  address.append(path);
                  this.connection = (HttpConnection)Connector.open(address.toString());
                  this.connection.setRequestProperty("X-Online-Host", host);
               } else {
                  this.connection = (HttpConnection)Connector.open(target);
               }

               if(this.headerName != null) {
                  this.connection.setRequestProperty(this.headerName, this.headerValue);
               }

               // The body must be written before getResponseCode, because that call completes the
               // request.
               if(this.body != null) {
                  this.connection.setRequestMethod("POST");
                  this.connection.setRequestProperty("Content-Type", "application/octet-stream");
                  this.connection.setRequestProperty("Content-Length", "" + this.body.length);
                  OutputStream output;
                  (output = ((OutputConnection)this.connection).openOutputStream()).write(this.body);
                  output.close();
               }

               if(this.connection.getResponseCode() == 200) {
                  input = ((InputConnection)this.connection).openInputStream();
                  // A length of -1 means the server gave none, so the stream is read byte by byte
                  // until it ends.
                  int length = (int)((ContentConnection)this.connection).getLength();
                  byte[] data;
                  if(length == -1) {
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                     int read;

                     while((read = input.read()) != -1) {
                        buffer.write(read);
                     }

                     data = buffer.toByteArray();
                     buffer.close();
                  } else {
                     data = new byte[length];

                     for(int i = 0; i < length; ++i) {
                        int read = input.read();
                        // a body shorter than its length fails the attempt
                        if(read == -1) {
                           throw new java.io.EOFException();
                        }

                        data[i] = (byte)read;
                     }
                  }

                  // a response containing the marker is rejected
                  int markerFound = 0;
                  if(this.marker != null) {
                     int size = data.length;
                     for(int start = 0; start < size; ++start) {
                        int matched;
                        // Each byte is compared with a char of the marker, so matches are found
                        // for ASCII marker text; the scan goes on past a match.
                        for(matched = 0; matched < this.marker.length() && matched + start < size && data[start + matched] == this.marker.charAt(matched); ++matched) {
                           ;
                        }

                        if(matched == this.marker.length()) {
                           markerFound = 1;
                        }
                     }
                  }

                  if(markerFound == 0) {
                     this.result = data;
                  }
               }
            } finally {
               if(input != null) {
                  input.close();
               }

               // Closed after every attempt, and the next attempt opens a new connection.
               if(this.connection != null) {
                  this.connection.close();
               }

            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            // Runs after exceptions too, so the next attempt uses the other routing.
            if(this.result == null) {
               this.mode = (byte)(this.mode == 0?1:0);
            }

         }
      }

      if(this.result == null) {
         this.status = 2;
      } else {
         this.status = 1;
      }

   }

   public final synchronized void cancel() {
      try {
         // Setting the count to 6 keeps run from starting another attempt; any exception from
         // closing the current connection is only printed.
         this.attempts = 6;
         this.connection.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
