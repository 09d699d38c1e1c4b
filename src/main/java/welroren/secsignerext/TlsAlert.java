package welroren.secsignerext;

import java.io.IOException;

/**
 * Parses and encodes TLS alerts.
 *
 */
abstract class TlsAlert {

   /**
    * Parse an alert record.
    *
    * @param alert  a SSL alert record <code>level + description
    *               (2 bytes)</code>
    *
    * @return the alert description of a warning, 0 for close notify.
    *
    * @throws TlsException if the alert is fatal or has a wrong length.
    */
    static public int parseAlert(byte[] alert)  throws TlsException {

      boolean ok = false;
      byte alertLevel = 0;
      byte alertCause = 0;

      // Exactly two bytes, level then description, are accepted; null or any other length is
      // rejected.
      if ( null != alert && alert.length == 2 ) {
         alertLevel = alert[0];
         alertCause = alert[1];
         ok = true;
      }
      if (!ok)
         throw new TlsException("TLS Alert msg must have len 2");

      /* ok, parse the alert body and print a message */

      String details = null;

      // The description is a signed byte, so values above 127 arrive negative. For example 0xFF
      // falls to default as "unknown alert: -1".
      switch (alertCause)
      {
         case 10:
            details = "unexpected message";
            break;

         case 20:    /* 0x14 fatal bad record mac */
            details = "bad record mac";
            break;

         case 21:    /* 0x15 fatal decryption failed */
            details = "decryption failed";
            break;

         case 22:    /* 0x16 fatal record overflow */
            details = "record overflow";
            break;

         case 30:    /* 0x1e fatal decompression failure */
            details = "decompression failure";
            break;

         case 40:    /* 0x28 fatal handshake failure */
            details = "handshake failure";
            break;

         case 41:    /* 0x29 not SSL */
            details = "client has no certificate (SSL)";
            break;

         case 42:    /* 0x2a fatal bad certificate */
            details = "bad certificate";
            break;

         case 43:    /* 0x2b fatal unsupported_certificate */
            details = "unsupported certificate";
            break;

         case 44:    /* 0x2c fatal certificate revoked */
            details = "certificate revoked";
            break;

         case 45:    /* 0x2d fatal certificate expired */
            details = "certificate expired";
            break;

         case 46:    /* 0x2e fatal certificate unknown */
            details = "certificate unknown";
            break;

         case 47:    /* 0x2f fatal illegal parameter */
            details = "illegal parameter";
            break;

         case 48:    /* 0x30 fatal unknown ca */
            details = "unknown ca";
            break;

         case 49:    /* 0x31 fatal access denied */
            details = "access denied";
            break;

         case 50:    /* 0x32 fatal decode error */
            details = "decode error";
            break;

         case 51:    /* 0x33 fatal decrypt error */
            details = "decrypt error";
            break;

         case 60:    /* 0x3c fatal export restriction */
            details = "export restriction";
            break;

         case 70:    /* 0x46 not SSL */
            details = "protocol version";
            break;

         case 71:    /* 0x47 not SSL */
            details = "insufficient security";
            break;

         case 80:    /* 0x50 not SSL */
            details = "internal error";
            break;

         case 90:    /* 0x5a not SSL */
            details = "user canceled";
            break;

         case 100:    /* 0x64 not SSL */
            details = "no renegotiation";
            break;

         case 110:    /* 0x6e not SSL */
            details = "unsupported extension";
            break;

         // Close notify returns before the level is checked, so even a fatal-level close notify
         // yields 0 rather than an exception.
         case 0:     /* 0x00 msg close notify (SSL3 warning) */
            return 0;  // exit !

         default:
            details = "unknown alert: " + alertCause;
            break;
      }

      // Only level 1 returns normally; level 2 and any other value, 0 included, throw. The
      // description is returned, and 0 can only mean close notify.
      if (alertLevel == 1) /* alert level 1=warning */
      {
         Log.log("TLS warning: " + details, 10);
         return alertCause;
      }
      else  /* other levels are fatal */
         throw new TlsException("TLS fatal alert: " + details);
   }

    /**
     * Encode an alert message.
     *
     * @param typ     an alert description
     * @param fatal   the alert level
     *
     * @return the two bytes of an alert message (level, description).
     *
     * @throws TlsException  declared, not thrown here.
     */
    public static byte[] encodeAlert(int typ, int fatal)
           throws IOException, TlsException {
       // Both values are truncated to their low 8 bits, so typ 298 is encoded as 42. The byte
       // order is level then description, the same order parseAlert reads. Nothing here throws.
       byte[] alertMsg = new byte[2];
       alertMsg[0] = (byte)  fatal;
       alertMsg[1] = (byte)  typ;
       return alertMsg;
    }
}
