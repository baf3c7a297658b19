/*
 * Contract with two no-argument request methods, post and get, each returning a String.
 */
package SDK.net;

public interface NetUtils {
     String post();

     String get();
}
