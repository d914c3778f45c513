// Stand-in for the Bmob cloud backend SDK: the error passed to save callbacks.
package cn.bmob.v3.exception;

public class BmobException extends Exception {
}
