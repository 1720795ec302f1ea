/*
 * Gson maps the login reply onto this class: an info status object, plus a data object holding the
 * user's id, name, role and city as strings.
 */
package gov.zj.leadingfigure.data;

import com.google.gson.annotations.SerializedName;

public class LoginData {
    @SerializedName("info")
    public Info info;
    /**
     * userid:string，用户id
     * name:string，用户大名
     * role:string，角色
     * city:string，所属城市
     */
    @SerializedName("data")
    public Data data;

    public class Data {
        public String userid;
        public String name;
        public String role;
        public String city;
    }
}
