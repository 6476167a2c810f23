/*
 * Reads a relative's name and relation type from JSON and maps the type to a localized relation
 * label.
 */
package app.vk.model;

import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONObject;

import app.core.Session;
import app.core.StringIds;

public class Relative extends ApiObject {
    public String name;
    public String type;

    public Relative(JSONObject json) {
        super(json);
        readId(json);
    }

    private void readId(JSONObject json) {
        name = json.optString("name");
        type = json.optString("type");
    }

    /**
     * shortLabel picks the short string variant, so type "child" with shortLabel true gives the
     * childShort resource. Returns null for an empty type or for any type other than the five
     * listed.
     */
    public String getRelationLabel(boolean shortLabel) {
        if (TextUtils.isEmpty(type))
            return null;

        // The strings come from the resources of the context held by Session.
        Resources res = Session.getContext().getResources();
        switch (type) {
            case "parent":
                return shortLabel? res.getString(StringIds.parentShort) : res.getString(StringIds.parent);

            case "grandparent":
                return shortLabel? res.getString(StringIds.grandparentShort) : res.getString(StringIds.grandparent);

            case "child":
                return shortLabel? res.getString(StringIds.childShort) : res.getString(StringIds.child);

            case "grandchild":
                return shortLabel? res.getString(StringIds.grandchildShort) : res.getString(StringIds.grandchild);

            case "sibling":
                return shortLabel? res.getString(StringIds.siblingShort) : res.getString(StringIds.sibling);

            default:
                return null;
        }
    }
}
