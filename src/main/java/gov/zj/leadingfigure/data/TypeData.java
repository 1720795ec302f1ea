/*
 * Holds a map-type reply: an info status plus the category names as strings.
 */
package gov.zj.leadingfigure.data;

import com.google.gson.annotations.SerializedName;

public class TypeData {
    @SerializedName("info")
    public Info info;
    public String[] data;
}
