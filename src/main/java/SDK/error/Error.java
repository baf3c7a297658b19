/*
 * Error value handed to callbacks: a numeric code, a message, and a separate state code.
 */
package SDK.error;

public class Error {
    public long code;
    public String error;
    /**
     * Stays zero unless setStateCode is called.
     */
    public int stateCode = 0;

    public Error(long code, String error) {
        this.code = code;
        this.error = error;
    }

    public long getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }
}
