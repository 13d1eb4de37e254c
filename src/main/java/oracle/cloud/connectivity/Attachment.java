package oracle.cloud.connectivity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * A file uploaded for a connection property (a WSDL, a keystore...). The content is kept Base64
 * encoded; localFilePath is where a copy is written on disk. Attachments are equal when they have
 * the same property and file name.
 */
public class Attachment {

  private String attachmentPropertyName;
  private String attachmentName;
  private String content;
  private String localFilePath;

  public Attachment() {
  }

  public Attachment(String attachmentPropertyName, String attachmentName, byte[] data) {
    this.attachmentPropertyName = attachmentPropertyName;
    this.attachmentName = attachmentName;
    this.content = data == null ? null : Base64.getEncoder().encodeToString(data);
  }

  public String getAttachmentPropertyName() {
    return attachmentPropertyName;
  }

  public void setAttachmentPropertyName(String attachmentPropertyName) {
    this.attachmentPropertyName = attachmentPropertyName;
  }

  public String getAttachmentName() {
    return attachmentName;
  }

  public void setAttachmentName(String attachmentName) {
    this.attachmentName = attachmentName;
  }

  /**
   * The Base64 encoded content.
   */
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getLocalFilePath() {
    return localFilePath;
  }

  public void setLocalFilePath(String localFilePath) {
    this.localFilePath = localFilePath;
  }

  @JsonIgnore
  public byte[] getDecodedContentBytes() {
    return content == null ? null : Base64.getMimeDecoder().decode(content);
  }

  /**
   * The content as UTF-8 text.
   */
  @JsonIgnore
  public String getDecodedContent() {
    byte[] bytes = getDecodedContentBytes();
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * SHA-256 of the content, in lower-case hex; null without content. It tells whether an uploaded
   * file differs from the one the runtime artifacts were generated from.
   */
  @JsonIgnore
  public String getSignature() {
    byte[] bytes = getDecodedContentBytes();
    if (bytes == null) {
      return null;
    }
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Attachment)) {
      return false;
    }
    Attachment other = (Attachment) o;
    return same(attachmentPropertyName, other.attachmentPropertyName) &&
      same(attachmentName, other.attachmentName);
  }

  @Override
  public int hashCode() {
    return (attachmentPropertyName == null ? 0 : attachmentPropertyName.hashCode()) * 31 +
      (attachmentName == null ? 0 : attachmentName.hashCode());
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
