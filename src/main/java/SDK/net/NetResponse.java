/*
 * Holds a network result: a numeric code, two error strings, optional data and encryption details.
 * The constructor sets the code and messages; data, the encryption flag and the encryption type
 * start unset and are filled only by setters.
 */
package SDK.net;

public class NetResponse {
    private long code;
    private String error;
    private String errMsg;
    private Object data;
    /**
     * Defaults to false until setEncryption is called.
     */
    private boolean isEncryption = false;
    private String encryptionType;

    public NetResponse(long code,String error,String errMsg){
        this.code = code;
        this.error = error;
        this.errMsg = errMsg;
    }
    public long getCode() {
        return code;
    }

    /**
     * Returns null until setData is called; the field is typed Object but the only setter stores a
     * String.
     */
    public Object getData() { return data; }

    public String getEncryptionType() {
        return encryptionType;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getError() {
        return error;
    }

    public boolean isEncryption() {
        return isEncryption;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEncryption(boolean encryption) {
        isEncryption = encryption;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setError(String error) {
        this.error = error;
    }
}
