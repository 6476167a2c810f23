// Stand-in for the old support library's Fragment, which Glide 3.7.0 and android-crop 1.0.1 name in
// their method signatures (Glide.with, Crop.start). The support library isn't on the class path
// (the program uses androidx), so this empty class lets javac read those libraries, and lets their
// classes load; the program never makes one.
package android.support.v4.app;

public class Fragment {
}
