/*
 * Edits one combo line of an order: its quantity, and through a nested selection dialog, the
 * choices inside it. Plus, minus and typed entry change only a pending quantity. A tap on the
 * empty area commits it by rescaling the combo and its children, and minus or a commit at zero or
 * below removes the combo. The edit button rebuilds each section's alternatives from the combo's
 * current children, finds the combo's place among the product's level-30 extras and opens
 * BundleSelectDialog, whose confirm applies the quantity and reports the changed order. All
 * results leave through the BundleEditListener.
 */
package cn.dradeno.like3phone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.bean.book.GoodsItem;
import cn.dradeno.like3phone.bean.book.Item;
import cn.dradeno.like3phone.bean.shop.CartLine;
import cn.dradeno.like3phone.bean.shop.Listable;
import cn.dradeno.like3phone.bean.shop.Listing;
import cn.dradeno.like3phone.bean.shop.Product;
import cn.dradeno.like3phone.bean.shop.Quote;
import cn.dradeno.like3phone.bean.shop.Variant;
import cn.dradeno.like3phone.helper.NumberHelper;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.log.FileLogger;
import cn.dradeno.like3phone.widget.editable.CommonEditText;
import cn.dradeno.like3phone.widget.input.InputDialog;
import cn.dradeno.like3phone.widget.keyboard.KeyDefinitions;
import cn.dradeno.like3phone.widget.keyboard.KeyboardLayouts;
import cn.dradeno.like3phone.widget.keyboard.MyKeyboard;
import cn.dradeno.like3phone.widget.keyboard.key.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BundleEditDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView bundleNameView;
    private TextView numView;
    private Item bundle;
    private Listable order;
    /**
     * The constructor replaces this with the caller's list, so the rebuilding in the bundle_edit
     * branch changes the caller's section objects in place.
     */
    private List<Variant> bundleSections = new ArrayList<>();
    /**
     * Holds the result of copy() for each given spec rather than the caller's objects.
     */
    private List<Listing> specIds = new ArrayList<>();
    /**
     * Pending quantity: it starts at the bundle's scale and reaches the bundle only through the
     * empty-area commit or the select dialog's confirm.
     */
    private double quantity;

    public BundleEditDialog(Context context, Item bundle, Listable order, List<Variant> bundleSections, List<Listing> specs){
        super(context, R.style.dialog);
        this.context = context;
        this.bundle = bundle;
        this.order = order;
        this.bundleSections = bundleSections;
        for(Listing spec : specs){
            specIds.add(spec.copy());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(R.layout.dialog_bundle_edit, null);
        view.findViewById(R.id.empty_view).setOnClickListener(this);
        view.findViewById(R.id.num_subtract).setOnClickListener(this);
        view.findViewById(R.id.num_add).setOnClickListener(this);
        view.findViewById(R.id.bundle_edit).setOnClickListener(this);
        bundleNameView = (TextView) view.findViewById(R.id.bundle_name);
        bundleNameView.setText(bundle.getCaption());
        bundleNameView.setOnClickListener(this);
        numView = (TextView) view.findViewById(R.id.num);
        numView.setOnClickListener(this);

        // Shown with String.valueOf, so a scale of 2 appears as "2.0", while a typed value is
        // shown through NumberHelper.formatTrimmed.
        quantity = bundle.getScale();
        numView.setText(String.valueOf(quantity));

        setContentView(view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // A tap outside the panel commits the quantity and rescales each child's scale by the
            // ratio of the new bundle scale to the old one. For example, bundle 1 to 2 and child
            // 1.5 gives a child scale of 3. A quantity of zero or below removes the bundle.
            case R.id.empty_view:
                if(quantity <= 0){
                    dismiss();
                    listener.onBundleRemoved(bundle);
                    break;
                }
                double oldScale = bundle.getScale();
                bundle.setScale(quantity);
                for(Item item : bundle.getChildren()){
                    item.setScale(item.getScale() / oldScale * quantity);
                }
                listener.onBundleEdited();
                dismiss();
                break;
            case R.id.num_subtract:
                // Minus acts at once at the floor: 1.0 becomes 0.0, and the combo is removed
                // without waiting for a commit.
                quantity -= 1;
                if(quantity <= 0){
                    dismiss();
                    listener.onBundleRemoved(bundle);
                }else {
                    numView.setText(String.valueOf(quantity));
                }
                break;
            case R.id.num_add:
                quantity += 1;
                numView.setText(String.valueOf(quantity));
                break;
            case R.id.num:
                final InputDialog input = new InputDialog(context);
                input.setHint(context.getResources().getString(R.string.input_number));
                input.setText("");
                MyKeyboard keyboard = input.getKeyboard();
                List<Key> children = new ArrayList<>();
                children.add(KeyDefinitions.BACKSPACE_KEY);
                children.add(KeyDefinitions.CLEAR_KEY);
                children.add(KeyDefinitions.CONFIRM_KEY);
                KeyboardLayouts.showNumpad(keyboard, children);
                input.setListener(new InputDialog.Callback() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onEnter(CommonEditText inputText) {
                        String number = inputText.getText();

                        try {
                            // A parse failure shows a toast and leaves the input open with
                            // quantity unchanged; a parsed value of zero or less is accepted here
                            // and leads to removal on commit.
                            quantity = Double.valueOf(number);
                            numView.setText(NumberHelper.formatTrimmed(quantity));
                            input.dismiss();
                        } catch (NumberFormatException e) {
                            ToastHelper.showToast(context.getResources().getString(R.string.input_number_illegal), context, context.getClass().getCanonicalName());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                input.show();
                break;
            case R.id.bundle_edit:
                FileLogger logger = new FileLogger("LikePhone.BundleEditDialog");

                // Maps each copied spec's name to its name2; if two specs share a name, the later
                // one wins.
                Map<String, String> map = new HashMap<>();
                for(Listing spec : specIds){
                    map.put(spec.getName(), spec.getName2());
                }

                //设置为传过来的备选规格
                for (Variant bundleSection : bundleSections){
                    List<CartLine> items = bundleSection.getAttributes();
                    for (CartLine item : items) {
                        // An attribute whose size matches a spec name gets the mapped value as its
                        // note, and that note later selects which child fills it.
                        if(map.containsKey(item.getSize())){
                            item.setNote(map.get(item.getSize()));
                        }
                    }
                }

                // All alternatives are cleared before refilling, so editing again does not keep
                // entries from an earlier pass.
                for(Variant bundleSection : bundleSections){
                    bundleSection.getAlternatives().clear();
                }
                // Offset into the bundle's children where the current section's window starts.
                int i = 0;
                List<Item> itemSupports = bundle.getChildren();
                for(Variant bundleSection : bundleSections){
                    // This local shadows the quantity field only inside this loop. A stock of 0
                    // sizes the window by the attribute count instead: stock 2 and then stock 0
                    // with 3 attributes use children 0 to 1 and then 2 to 4.
                    int quantity = bundleSection.getStock();
                    logger.appendLine("quantity = " + quantity);

                    List<CartLine> items = bundleSection.getAttributes();
                    logger.appendLine("bundleSection.getItems() size = " + items.size());

                    for (CartLine item : items) {
                        CartLine neuItem = item.copy();
                        List<Item> itemSupports_s;
                        if(quantity == 0){
                            // subList needs the bundle to have at least i plus the window size
                            // children, or it throws.
                            itemSupports_s = itemSupports.subList(i, i + items.size());
                        }else {
                            itemSupports_s = itemSupports.subList(i, i + quantity);
                        }
                        logger.appendLine("itemSupports size = " + itemSupports_s.size());
                        for(Item itemSupport : itemSupports_s){
                            logger.appendLine("itemSupport.getItemId() = " + itemSupport.getName() + ", item.getSkuId() = " + neuItem.getNote());
                            // Each child in the window whose name equals the copy's note adds that
                            // copy to the alternatives once more.
                            if(neuItem.getNote().equals(itemSupport.getName())){
                                List<Item> itemSupports1 = itemSupport.getChildren();

                                logger.appendLine("itemSupport.getAffiliateOrderItemSupport() size = " + itemSupport.getChildren());

                                List<Listing> specDetails = neuItem.getBundle().getSpecs();

                                logger.appendLine("item.getProduct().getSpecs() size = " + neuItem.getBundle().getSpecs().size());

                                Listing productSpec = null;
                                if(!specDetails.isEmpty()){
                                    productSpec = specDetails.get(0);
                                }
                                if(productSpec != null) {
                                    // All filters of the first spec are reopened, then those whose
                                    // symbol equals a grandchild's name are closed, so the closed
                                    // ones end up being exactly the chosen grandchildren.
                                    for (Quote detail : productSpec.getFilters()) {
                                        detail.setClosed(false);
                                    }
                                }
                                for(Item itemSupport1 : itemSupports1){
                                    if(productSpec != null) {
                                        for(Quote detail : productSpec.getFilters()){
                                            if(itemSupport1.getName().equals(detail.getSymbol())){
                                                detail.setClosed(true);
                                            }
                                        }
                                    }
                                }
                                // The child's detail and quantity are written into both the copy
                                // and the original attribute.
                                neuItem.setComment(itemSupport.getDetail());
                                neuItem.setCount(itemSupport.getQuantity());
                                item.setCount(itemSupport.getQuantity());
                                item.setComment(itemSupport.getDetail());
                                bundleSection.getAlternatives().add(neuItem);
                            }
                        }
                    }
                    // Advances by the same window size used above, so the next section starts
                    // right after this one's children.
                    if(quantity == 0){
                        i = i + items.size();
                    }else {
                        i = i + quantity;
                    }
                    logger.appendLine("i = " + i);
                }
                logger.appendLine("编辑套餐");
                logger.writeLog();
                // The select dialog replaces the combo at this place among the product's level-30
                // extras (passing 0 replaced the first combo, not the edited one); -1 when the
                // product holds no copy of the edited combo yet.
                int index = -1;
                int roots = 0;
                // order must be a Product, or the cast throws. Only level-30 extras are counted,
                // and when several match the key the last one wins: levels 30, 10, 30 with the
                // match on the third give index 1.
                for (GoodsItem extra : ((Product) order).getExtras()) {
                    if (extra.getLevel() == 30) {
                        if (extra.getKey().equals(bundle.getKey())) {
                            index = roots;
                        }
                        roots++;
                    }
                }
                BundleSelectDialog dialog = new BundleSelectDialog(context, bundleSections, order, 103, index, bundle);
                dialog.setConfirmListener(new BundleSelectDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // This path sets only the combo's own scale; unlike the empty-area commit,
                        // the children's scales are left as they are.
                        bundle.setScale(quantity);
                        listener.onOrderChanged(order);
                        dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back dismisses through the default handling with no listener call, so a pending quantity
        // is dropped.
        super.onBackPressed();

    }

    private BundleEditListener listener;

    /**
     * Needs to be set before any button that reports a result, since every reporting path calls
     * the listener directly.
     */
    public void setListener(BundleEditListener listener){
        this.listener = listener;
    }

    public interface BundleEditListener{
        void onOrderChanged(Listable order);
        void onBundleRemoved(Item bundle);
        void onBundleEdited();
    }

}
