/*
 * Implements the GSSContext interface by wrapping a single mechanism-specific GSSContextSpi, and
 * frames each context-establishment token with a TokenHeader that names the mechanism Oid. An
 * initiator context is fully built in the constructor: credential element, target mechanism name,
 * lifetime and mechanism context, after which state becomes 1. An acceptor keeps only its
 * credential until the first token arrives in acceptSecContext. That token's mechanism decides the
 * credential element and the mechanism context. Per-message calls, request setters and state
 * getters all go through checkState and then delegate to mechContext. The negotiation list from
 * setNegMechs, or one built from the credential and manager, is handed to mechContext, and
 * failures of that hand-off are ignored.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class GSSContextImpl implements GSSContext {
   /**
    * Credential wrapper taken from the caller or created in initialize; an acceptor later draws
    * its per-mechanism element from it in acceptSecContext.
    */
   private GSSCredentialImpl credImpl = null;
   /**
    * The mechanism element of credImpl that the mechanism context is built with; an element
    * limited to one role is preferred over an INITIATE_AND_ACCEPT one.
    */
   private GSSCredentialSpi credSpi = null;
   /**
    * Target name in mechanism form, set only on the initiator path.
    */
   private GSSNameSpi nameSpi = null;
   private GSSManagerImpl manager = null;
   /**
    * Null until initiator setup or the first accepted token; checkState reports UNAVAILABLE while
    * it is null, and dispose sets it back to null.
    */
   private GSSContextSpi mechContext = null;
   /**
    * Seconds, from computeLifetime; Integer.MAX_VALUE is treated by getRemainingLifetime as never
    * expiring, and -1 stands until the first computeLifetime result.
    */
   private int lifetime = -1;
   /**
    * Seconds since the epoch, recorded at the end of initialize and used as the base for expiry.
    */
   private long startTime = 0L;
   private Oid mech = null;
   private final Oid defaultMech = GSSManagerImpl.getKrb5MechType();
   private boolean initiator = true;
   private boolean disposed = false;
   private final int INITIATOR_ROLE = 0;
   private final int ACCEPTOR_ROLE = 1;
   /**
    * 0 until a mechanism context exists, then 1; acceptSecContext runs its one-time setup only
    * while this is 0.
    */
   private int state = 0;
   private static Debug debug = new Debug();
   /**
    * Credential paired with negMechs by setNegMechs; both are passed to the mechanism context
    * together.
    */
   private GSSCredential negMechsCred;
   /**
    * Mechanisms chosen through setNegMechs, already stripped of SPNEGO and duplicates; applied on
    * the first initSecContext call or the first accepted token.
    */
   private Oid[] negMechs;
   /**
    * Lets initSecContext tell its first call from later ones; it is raised from 0 to 1 once and
    * never reset.
    */
   private int initCount = 0;

   /**
    * Initiator constructor; a null mech is replaced by the default from GSSManagerImpl before
    * setup.
    */
   GSSContextImpl(GSSManagerImpl manager, GSSName targetName, Oid mech, GSSCredential credential, int requestedLifetime) throws GSSException {
      if (mech == null) {
         mech = this.defaultMech;
      }

      this.initialize(manager, true, targetName, mech, credential, requestedLifetime);
   }

   /**
    * Acceptor constructor: no target, mechanism or requested lifetime, because all three come from
    * the peer's first token.
    */
   GSSContextImpl(GSSManagerImpl manager, GSSCredential credential) throws GSSException {
      this.initialize(manager, false, null, null, credential, 0);
   }

   /**
    * Building a context from an inter-process token is not offered; this constructor always throws
    * UNAVAILABLE.
    */
   GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
   }

   /**
    * Validates or creates the credential, then, for an initiator only, resolves the credential
    * element, lifetime, target name and mechanism context. Each failure throws before any later
    * field is set, so a throwing constructor leaves no half-built context in use.
    */
   private void initialize(GSSManagerImpl manager, boolean initiator, GSSName targetName, Oid mech, GSSCredential credential, int requestedLifetime) throws GSSException {
      this.manager = manager;
      debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(initiator ? decodeString("") : decodeString("")).append(decodeString("")).append(credential != null ? decodeString("") : decodeString("")).toString());
      GSSCredentialImpl cred;
      // With no credential given, a default one is created in the usage that matches the role; the
      // initiator form also passes the requested lifetime and mechanism.
      if (credential == null) {
         GSSCredential created;
         if (initiator) {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
            created = manager.createCredential(null, requestedLifetime, mech, GSSCredential.INITIATE_ONLY);
         } else {
            debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
            created = manager.createCredential(GSSCredential.ACCEPT_ONLY);
         }

         cred = (GSSCredentialImpl)created;
      } else if (credential instanceof GSSCredentialImpl) {
         cred = (GSSCredentialImpl)credential;
         if (cred.getName() == null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decodeString(""));
         }

         int usage = cred.getUsage();
         if (initiator && usage == GSSCredential.ACCEPT_ONLY) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decodeString(""));
         }

         if (!initiator && usage == GSSCredential.INITIATE_ONLY) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decodeString(""));
         }
      } else {
         I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, decodeString(""));
         cred = (GSSCredentialImpl)credential;
      }

      this.credImpl = cred;
      debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(cred.getUsage()).toString());
      // Looks for an INITIATE_ONLY element for mech first and falls back to INITIATE_AND_ACCEPT;
      // if neither exists, NO_CRED names the mechanism.
      if (initiator) {
         this.credSpi = cred.getCred(mech, GSSCredential.INITIATE_ONLY);
         if (this.credSpi == null) {
            this.credSpi = cred.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
         }

         if (this.credSpi == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[]{mech.toString()});
         }

         // A non-positive initiate lifetime on the element means the credential cannot start a
         // context, so CREDENTIALS_EXPIRED is raised.
         int initLifetime = this.credSpi.getInitLifetime();
         if (initLifetime <= 0) {
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decodeString(""));
         }

         // For example, requested 0 with 600 available gives 600, and requested 3600 with 600
         // available gives 600.
         this.lifetime = this.computeLifetime(requestedLifetime, initLifetime);
         if (targetName == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""));
         }

         // A GSSNameImpl may already hold a form for mech; when it does not, or the name is
         // another GSSName type, nameSpi stays null and the rebuild below runs.
         if (targetName instanceof GSSNameImpl) {
            this.nameSpi = ((GSSNameImpl)targetName).getMechName(mech);
         }

         // Rebuilds the target for mech from its text and name type; an exported name is rebuilt
         // from its exported bytes instead of its display text.
         if (this.nameSpi == null) {
            String nameText = targetName.toString();
            Oid nameType = targetName.getStringNameType();
            debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(nameText).append(decodeString("")).append(nameType).append(decodeString("")).append(mech).toString());
            GSSNameImpl nameImpl;
            if (nameType == null) {
               nameImpl = (GSSNameImpl)manager.createName(nameText, nameType, mech);
            } else if (nameType.equals(GSSName.NT_EXPORT_NAME)) {
               nameImpl = (GSSNameImpl)manager.createName(targetName.export(), nameType, mech);
            } else {
               nameImpl = (GSSNameImpl)manager.createName(nameText, nameType, mech);
            }

            this.nameSpi = nameImpl.getMechName(mech);
         }

         // The mechanism context gets the chosen lifetime, not the raw request, so it never
         // exceeds what the credential allows.
         this.mechContext = manager.createMechContext(this.nameSpi, this.credSpi, this.lifetime, mech);
         if (this.mechContext == null) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, decodeString(""), new String[]{mech.toString()});
         }

         // A GSSException from setNegMechs is ignored, so a mechanism that rejects the list still
         // yields a usable context.
         try {
            this.mechContext.setNegMechs(this.buildNegMechs(cred), cred);
         } catch (GSSException ignored) {
         }

         this.state = 1;
      }

      this.mech = mech;
      // The expiry clock starts here for both roles, though an acceptor's lifetime is only set
      // when its first token arrives.
      this.startTime = System.currentTimeMillis() / 1000L;
      this.initiator = initiator;
   }

   /**
    * Byte-array form of initSecContext: wraps the given slice as a stream, runs the stream form
    * and returns the framed output, or null when nothing was produced.
    */
   public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteArrayInputStream in = null;
      // A null buffer or len of 0 leaves in null, which the first call never reads. Example of the
      // bounds rule: length 10, offset 4, len 8 gives 6 < 8 and throws DEFECTIVE_TOKEN.
      if (inputBuf != null && len > 0) {
         if (inputBuf.length - offset < len) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new Integer[]{new Integer(inputBuf.length), new Integer(offset), new Integer(len)});
         }

         debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(len).append(decodeString("")).append(offset).append("").toString());
         debug.out(Debug.OPTS_CAT_CONTEXT, inputBuf);
         in = new ByteArrayInputStream(inputBuf, offset, len);
      }

      this.initSecContext(in, out);
      if (out.size() > 0) {
         byte[] token = out.toByteArray();
         debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(token.length).toString());
         return token;
      } else {
         debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
         return null;
      }
   }

   /**
    * Stream form; returns the number of bytes written, header included, or 0 when the mechanism
    * has nothing to send.
    */
   public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
      this.checkState(false);
      if (!this.initiator) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

      TokenHeader header = null;
      boolean firstCall = false;
      // Only the first caller to find initCount at 0 is marked firstCall; the lock keeps two
      // concurrent first calls from both starting the exchange.
      synchronized(this) {
         if (this.initCount == 0) {
            ++this.initCount;
            firstCall = true;
         }
      }

      debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(firstCall).toString());
      byte[] token;
      // The first call sends no input to the mechanism and applies any list set through
      // setNegMechs after construction. Later calls must start with a TokenHeader whose mechanism
      // equals this context's, or BAD_MECH is thrown.
      if (firstCall) {
         if (this.negMechs != null) {
            try {
               this.mechContext.setNegMechs(this.negMechs, this.negMechsCred);
            } catch (GSSException ignored) {
            }
         }

         token = this.mechContext.initSecContext(null, 0);
      } else {
         header = new TokenHeader(inStream);
         Oid tokenMech = header.getMechanism();
         if (!tokenMech.equals(this.mech)) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[]{tokenMech.toString(), this.mech.toString()});
         }

         // Only the mechanism's part of the token, of the length given by the header, is passed
         // on; the stream is left positioned after the header.
         token = this.mechContext.initSecContext(inStream, header.getMechTokenLen());
      }

      if (token != null) {
         debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(token.length).toString());
         // Wraps the mechanism's bytes in a header for this.mech; the return value counts the
         // header plus the token.
         header = new TokenHeader(this.mech, token);
         header.asn1Encode(outStream);
         return header.getEncodedLength();
      } else {
         debug.out(Debug.OPTS_CAT_CONTEXT, decodeString(""));
         return 0;
      }
   }

   /**
    * Byte-array form of acceptSecContext; unlike the initiator form, a null token is rejected,
    * because an acceptor always needs input.
    */
   public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
      if (inToken == null) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""));
      }

      // Same bounds rule as initSecContext, e.g. length 10, offset 4, len 8 fails with
      // DEFECTIVE_TOKEN.
      if (inToken.length - offset < len) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, decodeString(""), new Integer[]{new Integer(inToken.length), new Integer(offset), new Integer(len)});
      }

      ByteArrayInputStream in = new ByteArrayInputStream(inToken, offset, len);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      this.acceptSecContext(in, out);
      return out.size() > 0 ? out.toByteArray() : null;
   }

   /**
    * The header is read before any state check, so the first token's mechanism can choose the
    * credential element and the mechanism context. checkState is skipped on that first token,
    * because mechContext does not exist yet.
    */
   public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
      if (this.initiator) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

      TokenHeader header = new TokenHeader(inStream);
      Oid tokenMech = header.getMechanism();
      // One-time acceptor setup; it mirrors initialize but prefers an ACCEPT_ONLY element and uses
      // the accept lifetime in full, since computeLifetime(0, x) returns x.
      if (this.state == 0) {
         this.mech = tokenMech;
         this.credSpi = this.credImpl.getCred(this.mech, GSSCredential.ACCEPT_ONLY);
         if (this.credSpi == null) {
            this.credSpi = this.credImpl.getCred(this.mech, GSSCredential.INITIATE_AND_ACCEPT);
         }

         if (this.credSpi == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[]{this.mech.toString()});
         }

         int acceptLifetime = this.credSpi.getAcceptLifetime();
         if (acceptLifetime <= 0) {
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, decodeString(""));
         }

         this.lifetime = this.computeLifetime(0, acceptLifetime);
         // This overload of createMechContext is given this wrapper, unlike the initiator one,
         // which takes a name and lifetime.
         this.mechContext = this.manager.createMechContext(this.credSpi, this.mech, this);
         if (this.mechContext == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, decodeString(""), new String[]{this.mech.toString()});
         }

         // Uses the list from setNegMechs when one was set, otherwise a list built from credImpl
         // and the manager; failures are ignored as in initialize.
         try {
            if (this.negMechs != null) {
               this.mechContext.setNegMechs(this.negMechs, this.negMechsCred);
            } else {
               this.mechContext.setNegMechs(this.buildNegMechs(this.credImpl), this.credImpl);
            }
         } catch (GSSException ignored) {
         }

         this.state = 1;
      } else {
         this.checkState(false);
         if (!tokenMech.equals(this.mech)) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decodeString(""), new String[]{tokenMech.toString(), this.mech.toString()});
         }
      }

      byte[] token = this.mechContext.acceptSecContext(inStream, header.getMechTokenLen());
      // A null reply from the mechanism writes nothing, which the byte-array form turns into a
      // null result.
      if (token != null) {
         header = new TokenHeader(tokenMech, token);
         header.asn1Encode(outStream);
      }

   }

   /**
    * Returns false rather than throwing when disposed, expired or without a mechanism context, for
    * example an acceptor before its first token.
    */
   public boolean isEstablished() {
      try {
         this.checkState(false);
      } catch (Exception e) {
         return false;
      }

      return this.mechContext.isEstablished();
   }

   /**
    * disposed is set first, so later calls fail in checkState even if mechContext.dispose throws
    * before the fields below are cleared.
    */
   public void dispose() throws GSSException {
      this.disposed = true;
      if (this.mechContext != null) {
         this.mechContext.dispose();
         this.mechContext = null;
      }

      this.manager = null;
      this.mech = null;
      this.credImpl = null;
      this.credSpi = null;
      this.nameSpi = null;
      this.negMechsCred = null;
      this.negMechs = null;
   }

   /**
    * headerSize is the TokenHeader size for this mechanism plus the mechanism's own limit. For
    * example, maxTokenSize 1000, header 20 and mechanism limit 900 give 920, so the result is 80.
    * A sum above maxTokenSize throws FAILURE.
    */
   public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
      this.checkState(false);
      int wrapSizeLimit = this.mechContext.getWrapSizeLimit(qop, confReq, maxTokenSize);
      int headerSize = TokenHeader.getHeaderSize(this.mech, maxTokenSize) + wrapSizeLimit;
      if (maxTokenSize < headerSize) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Object[]{new Integer(maxTokenSize), new Integer(headerSize)});
      }

      return maxTokenSize - headerSize;
   }

   /**
    * Per-message calls pass straight to the mechanism after checkState(false); no TokenHeader is
    * added or stripped here, unlike the establishment tokens.
    */
   public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      return this.mechContext.wrap(inBuf, offset, len, msgProp);
   }

   public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      this.mechContext.wrap(inStream, outStream, msgProp);
   }

   /**
    * The whole input buffer is dumped to the wrap debug category, not just the offset..offset+len
    * slice.
    */
   public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      debug.out(Debug.OPTS_CAT_WRAP, (new StringBuffer(decodeString(""))).append(len).append(decodeString("")).append(offset).append(decodeString("")).toString());
      debug.out(Debug.OPTS_CAT_WRAP, inBuf);
      return this.mechContext.unwrap(inBuf, offset, len, msgProp);
   }

   public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      this.mechContext.unwrap(inStream, outStream, msgProp);
   }

   public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      return this.mechContext.getMIC(inMsg, offset, len, msgProp);
   }

   public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      this.mechContext.getMIC(inStream, outStream, msgProp);
   }

   public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      this.mechContext.verifyMIC(inToken, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
   }

   public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
      this.checkState(false);
      this.mechContext.verifyMIC(tokStream, msgStream, msgProp);
   }

   /**
    * Exporting a context is not offered; this always throws UNAVAILABLE.
    */
   public byte[] export() throws GSSException {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      return null;
   }

   /**
    * Each request setter checks state first, so a disposed or expired context reports that before
    * the role check. Only an initiator may pass a request to the mechanism; an acceptor gets
    * UNAVAILABLE.
    */
   public void requestMutualAuth(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestMutualAuth(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void requestReplayDet(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestReplayDet(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void requestSequenceDet(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestSequenceDet(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void requestCredDeleg(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestCredDeleg(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void requestAnonymity(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestAnonymity(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void requestConf(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestConf(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void requestInteg(boolean state) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestInteg(state);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   /**
    * The value goes to the mechanism unchanged; this.lifetime, which checkState uses for expiry,
    * is not recomputed.
    */
   public void requestLifetime(int lifetime) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.requestLifetime(lifetime);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   public void setChannelBinding(ChannelBinding channelBinding) throws GSSException {
      this.checkState(false);
      if (this.initiator) {
         this.mechContext.setChannelBinding(channelBinding);
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

   }

   /**
    * A null or empty list throws FAILURE, and a list holding only SPNEGO changes nothing.
    * Otherwise every entry must be among the credential's mechanisms, with credImpl used when
    * credential is null, and that includes any SPNEGO entry.
    */
   public void setNegMechs(Oid[] mechs, GSSCredential credential) throws GSSException {
      if (mechs == null || mechs.length == 0) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
      }

      if (mechs.length != 1 || !mechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
         LinkedList selected = new LinkedList();
         Oid[] available;
         if (credential == null) {
            available = this.credImpl.getMechs();
         } else {
            available = credential.getMechs();
         }

         List availableList = Arrays.asList(available);

         // Keeps first-seen order while dropping SPNEGO and repeats. For example, [A, SPNEGO, A,
         // B], all available, gives [A, B].
         for(int i = 0; i < mechs.length; ++i) {
            if (!availableList.contains(mechs[i])) {
               I18NException.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
            } else if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO) && !selected.contains(mechs[i])) {
               selected.addLast(mechs[i]);
            }
         }

         // The list is only stored here; it reaches a mechanism context on the first
         // initSecContext call or the first accepted token.
         this.negMechs = new Oid[selected.size()];
         selected.toArray(this.negMechs);
         if (credential != null) {
            this.negMechsCred = credential;
         } else {
            this.negMechsCred = this.credImpl;
         }

      }
   }

   /**
    * The flag getters use checkState(true), so an expired context still reports its flags. A
    * disposed context, or one without a mechanism context, reports false instead of throwing.
    */
   public boolean getCredDelegState() {
      try {
         this.checkState(true);
         return this.mechContext.getCredDelegState();
      } catch (Exception e) {
         return false;
      }
   }

   public boolean getMutualAuthState() {
      try {
         this.checkState(true);
         return this.mechContext.getMutualAuthState();
      } catch (Exception e) {
         return false;
      }
   }

   public boolean getReplayDetState() {
      try {
         this.checkState(true);
         return this.mechContext.getReplayDetState();
      } catch (Exception e) {
         return false;
      }
   }

   public boolean getSequenceDetState() {
      try {
         this.checkState(true);
         return this.mechContext.getSequenceDetState();
      } catch (Exception e) {
         return false;
      }
   }

   public boolean getAnonymityState() {
      try {
         this.checkState(true);
         return this.mechContext.getAnonymityState();
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Unlike the flag getters, this one lets checkState's GSSException propagate.
    */
   public boolean isTransferable() throws GSSException {
      this.checkState(true);
      return this.mechContext.isTransferable();
   }

   public boolean isProtReady() {
      try {
         this.checkState(true);
         return this.mechContext.isProtReady();
      } catch (Exception e) {
         return false;
      }
   }

   public boolean getConfState() {
      try {
         this.checkState(true);
         return this.mechContext.getConfState();
      } catch (Exception e) {
         return false;
      }
   }

   public boolean getIntegState() {
      try {
         this.checkState(true);
         return this.mechContext.getIntegState();
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reports the mechanism's lifetime, not this.lifetime, and gives 0 when checkState fails.
    */
   public int getLifetime() {
      try {
         this.checkState(true);
         return this.mechContext.getLifetime();
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * A missing peer name is reported as BAD_NAME; otherwise the mechanism name is wrapped as a
    * GSSName through the manager.
    */
   public GSSName getSrcName() throws GSSException {
      this.checkState(true);
      GSSNameSpi srcName = this.mechContext.getSrcName();
      if (srcName == null) {
         I18NException.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""));
      }

      return this.manager.createName(srcName);
   }

   public GSSName getTargName() throws GSSException {
      this.checkState(true);
      GSSNameSpi targName = this.mechContext.getTargName();
      if (targName == null) {
         I18NException.throwGSSException(GSSException.BAD_NAME, 0, decodeString(""));
      }

      return this.manager.createName(targName);
   }

   /**
    * Asks the mechanism context, so it needs one to exist even though this.mech is already set on
    * the initiator side.
    */
   public Oid getMech() throws GSSException {
      this.checkState(true);
      return this.mechContext.getMech();
   }

   /**
    * Lists the credential's mechanisms without SPNEGO, using credImpl when credential is null; it
    * does not read the list stored by setNegMechs.
    */
   public Oid[] getNegMechs(GSSCredential credential) throws GSSException {
      LinkedList mechList;
      if (credential == null) {
         mechList = this.collectMechs(this.credImpl);
      } else {
         mechList = this.collectMechs(credential);
      }

      Oid[] mechs = new Oid[mechList.size()];
      mechList.toArray(mechs);
      return mechs;
   }

   /**
    * The role check comes before checkState, so an initiator gets UNAVAILABLE even after dispose.
    * A null element from the mechanism yields null rather than an exception.
    */
   public GSSCredential getDelegCred() throws GSSException {
      if (this.initiator) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

      this.checkState(true);
      GSSCredentialSpi delegCred = this.mechContext.getDelegCred();
      if (delegCred == null) {
         return null;
      } else {
         return this.manager.createCredentialImpl(delegCred);
      }
   }

   public boolean isInitiator() throws GSSException {
      if (this.disposed) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

      return this.initiator;
   }

   private boolean isExpired() {
      return this.getRemainingLifetime() <= 0;
   }

   /**
    * Checks in a fixed order: disposed, then no mechanism context, then expiry unless
    * allowExpired. A disposed context therefore always reports UNAVAILABLE, never CONTEXT_EXPIRED.
    */
   private void checkState(boolean allowExpired) throws GSSException {
      if (this.disposed) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

      if (this.mechContext == null) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, decodeString(""));
      }

      if (!allowExpired && this.isExpired()) {
         I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0, decodeString(""));
      }

   }

   /**
    * Reads in 2048-byte steps into a buffer that grows by 2048 each time a full step is returned.
    * The loop ends on the first read that returns fewer than 2048 bytes, including -1 at end of
    * stream. For example, reads of 2048, 2048 and 904 give blocks 2 and total 5000.
    */
   private byte[] readAll(InputStream in) throws GSSException {
      try {
         int blocks = 0;
         byte[] buffer = new byte[2048];

         int read;
         while((read = in.read(buffer, blocks * 2048, 2048)) == 2048) {
            byte[] previous = buffer;
            ++blocks;
            buffer = new byte[blocks * 2048 + 2048];
            System.arraycopy(previous, 0, buffer, 0, blocks * 2048);
         }

         int total = blocks * 2048 + (read > 0 ? read : 0);
         byte[] result = new byte[total];
         System.arraycopy(buffer, 0, result, 0, total);
         return result;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, decodeString(""), new Object[]{decodeString(""), e.toString()});
         return null;
      }
   }

   /**
    * 0 means take the available lifetime, a negative request throws FAILURE, and otherwise the
    * smaller value wins. For example, requested 300 with 7200 available gives 300.
    */
   private int computeLifetime(int requested, int available) throws GSSException {
      if (requested == 0) {
         return available;
      }

      if (requested < 0) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, decodeString(""));
      }

      return Math.min(requested, available);
   }

   /**
    * Integer.MAX_VALUE never counts down. Otherwise the result is start + lifetime - now in
    * seconds, computed as a long and clamped at 0. For example, start 1000, lifetime 600 and now
    * 1500 give 100.
    */
   private int getRemainingLifetime() {
      if (this.lifetime == Integer.MAX_VALUE) {
         return Integer.MAX_VALUE;
      } else {
         long remaining = this.startTime + this.lifetime - System.currentTimeMillis() / 1000L;
         if (remaining < 0L) {
            remaining = 0L;
         }

         return (int)remaining;
      }
   }

   /**
    * Builds a localized summary from the getters, most of which return false instead of throwing.
    * getTargName can throw, for example with no mechanism context, and that exception lands in the
    * outer catch, which returns a fallback string.
    */
   public String toString() {
      String result;
      try {
         PropertyResource resource = PropertyResource.getGeneralInstance();
         String defaultText = resource.getString(decodeString(""));
         String sourceText;
         if (this.credImpl != null) {
            sourceText = this.credImpl.getName().toString();
         } else {
            sourceText = defaultText;
         }

         GSSName targName = this.getTargName();
         String targetText;
         if (targName != null) {
            targetText = targName.toString();
         } else {
            targetText = defaultText;
         }

         String stateText;
         // State 1 is tested first, and every code path that creates a mechanism context also sets
         // state to 1, so the isEstablished branch is reached only while state is 0.
         if (this.state == 1) {
            stateText = resource.getString(decodeString(""));
         } else if (this.isEstablished()) {
            stateText = resource.getString(decodeString(""));
         } else {
            stateText = resource.getString(decodeString(""));
         }

         String lifetimeText;
         if (this.lifetime == Integer.MAX_VALUE) {
            lifetimeText = resource.getString(decodeString(""));
         } else if (this.lifetime > 0) {
            lifetimeText = resource.getFormattedString(decodeString(""), new Integer[]{new Integer(this.lifetime)});
         } else {
            lifetimeText = resource.getString(decodeString(""));
         }

         String protReadyText;
         if (this.isProtReady()) {
            protReadyText = resource.getString(decodeString(""));
         } else {
            protReadyText = resource.getString(decodeString(""));
         }

         String yesText = resource.getString(decodeString(""));
         String noText = resource.getString(decodeString(""));
         String confText;
         if (this.getConfState()) {
            confText = yesText;
         } else {
            confText = noText;
         }

         String credDelegText;
         if (this.getCredDelegState()) {
            credDelegText = yesText;
         } else {
            credDelegText = noText;
         }

         String integText;
         if (this.getIntegState()) {
            integText = yesText;
         } else {
            integText = noText;
         }

         String mutualAuthText;
         if (this.getMutualAuthState()) {
            mutualAuthText = yesText;
         } else {
            mutualAuthText = noText;
         }

         String replayDetText;
         if (this.getReplayDetState()) {
            replayDetText = yesText;
         } else {
            replayDetText = noText;
         }

         String sequenceDetText;
         if (this.getSequenceDetState()) {
            sequenceDetText = yesText;
         } else {
            sequenceDetText = noText;
         }

         String delegCredText = null;

         // getDelegCred throws for an initiator or an unusable context, and such a throw falls
         // back to the default text instead of failing the whole summary.
         try {
            GSSCredential delegCred = this.getDelegCred();
            if (delegCred != null) {
               delegCredText = delegCred.toString();
            }

            if (delegCredText == null) {
               delegCredText = resource.getString(decodeString(""));
            }
         } catch (Exception e) {
            delegCredText = defaultText;
         }

         // Ten values go to the first message and the last two to a second one, which is appended.
         String formatted = resource.getFormattedString(decodeString(""), new Object[]{sourceText, targetText, stateText, lifetimeText, protReadyText, confText, credDelegText, integText, mutualAuthText, replayDetText});
         result = new StringBuffer().append(formatted).append(resource.getFormattedString(decodeString(""), new Object[]{sequenceDetText, delegCredText})).toString();
      } catch (Exception e) {
         debug.out(Debug.OPTS_CAT_CONTEXT, (new StringBuffer(decodeString(""))).append(e.toString()).toString());
         e.printStackTrace();
         result = decodeString("");
      }

      return result;
   }

   /**
    * Returns the credential's mechanisms in their own order with SPNEGO removed; a null array from
    * the credential gives an empty list.
    */
   private LinkedList collectMechs(GSSCredential credential) throws GSSException {
      LinkedList list = new LinkedList();
      Oid[] mechs;

      try {
         mechs = credential.getMechs();
      } catch (GSSException e) {
         throw e;
      }

      if (mechs != null) {
         for(int i = 0; i < mechs.length; ++i) {
            if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
               list.addLast(mechs[i]);
            }
         }
      }

      return list;
   }

   /**
    * Starts with the credential's mechanisms, then appends each manager mechanism not already
    * listed. SPNEGO is excluded throughout. For example, credential [A] and manager [SPNEGO, A, B]
    * give [A, B].
    */
   private Oid[] buildNegMechs(GSSCredential credential) throws GSSException {
      LinkedList list = this.collectMechs(credential);
      Oid[] mechs = this.manager.getMechs();
      if (mechs != null) {
         for(int i = 0; i < mechs.length; ++i) {
            if (!list.contains(mechs[i]) && !mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
               list.addLast(mechs[i]);
            }
         }
      }

      Oid[] result = new Oid[list.size()];
      if (result.length > 0) {
         list.toArray(result);
      }

      // The list is formatted only when the context debug category is on, so the StringBuffer work
      // is skipped otherwise.
      if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append(decodeString(""));

         for(int i = 0; i < result.length; ++i) {
            buffer.append((new StringBuffer(decodeString(""))).append(result[i].toString()).append("\n").toString());
         }

         debug.out(Debug.OPTS_CAT_CONTEXT, buffer.toString());
      }

      return result;
   }

   // Restores an obfuscated string by XOR-ing each character with a repeating five-value key.
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;

      while(index < length) {
         int key;
         // The key is chosen by position modulo 5, so position 7 uses key 73 and position 10
         // starts the cycle again with 30.
         switch(index % 5) {
         case 0:
            key = 30;
            break;
         case 1:
            key = 52;
            break;
         case 2:
            key = 73;
            break;
         case 3:
            key = 27;
            break;
         default:
            key = 121;
         }

         // XOR with the same key sequence is its own inverse, so applying this method twice
         // returns the input.
         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return new String(chars);
   }
}
