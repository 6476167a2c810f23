// Stand-in for the old support library's FragmentActivity, which Glide 3.7.0 names in its method
// signatures (Glide.with). The support library isn't on the class path (the program uses androidx),
// so this empty class lets javac read Glide and lets Glide's classes load and verify (Glide passes it
// on as an Activity); the program never makes one.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
