/*
 * Stand-in for the support library's Fragment (an AAR Maven cannot put on a class path): the
 * framework's android.app.Fragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
