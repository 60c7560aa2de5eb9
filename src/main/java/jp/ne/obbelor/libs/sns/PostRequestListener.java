/*
 * Declares a class with no fields or methods.
 */
package jp.ne.obbelor.libs.sns;

public class PostRequestListener
{
}
