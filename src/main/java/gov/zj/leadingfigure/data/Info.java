/*
 * Holds the numeric status code that each server reply carries in its info block.
 */
package gov.zj.leadingfigure.data;

public class Info {

    public int code;

}
