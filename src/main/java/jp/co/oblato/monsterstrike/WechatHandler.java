/*
 * An empty public class that declares no fields or methods.
 */
package jp.co.oblato.monsterstrike;

public class WechatHandler{
}
