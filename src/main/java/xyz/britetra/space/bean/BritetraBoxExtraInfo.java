package xyz.britetra.space.bean;

/**
 * What a found box tells about itself before binding: its name, product id and whether it is
 * already bound.
 */
public class BritetraBoxExtraInfo {
    private String boxName;
    private String productId;
    private boolean bind;

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }
}
