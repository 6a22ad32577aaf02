/*
 * Shared constants: a color table and a label built once.
 */
package unnamed;

public interface UiConstants {
	static final int colors[] = { 2293538, 0xff2222, 0xff1c86ee };
	static final Label currencyLabel = new Label("£");
}
