/*
 * Callback interface that receives the position of a clicked item.
 */
package alreno.com.openedgemobilepayment;

public interface ClickListener {
    void onPositionClicked(int position);
}
