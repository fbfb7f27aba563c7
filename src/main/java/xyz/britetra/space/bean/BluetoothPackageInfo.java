/*
 * Mutable holder of three int values and one string, describing one page of a paged payload by
 * type code, page index and total page count, read and written only through getters and setters.
 */
package xyz.britetra.space.bean;

public class BluetoothPackageInfo {
    /**
     * The int fields start at 0 and data starts as null; nothing here checks that page_num stays
     * within total_page_num.
     */
    private int data_type;
    private int page_num;
    private int total_page_num;
    private String data;

    public int getData_type() {
        return data_type;
    }

    public void setData_type(int data_type) {
        this.data_type = data_type;
    }

    public int getPage_num() {
        return page_num;
    }

    public void setPage_num(int page_num) {
        this.page_num = page_num;
    }

    public int getTotal_page_num() {
        return total_page_num;
    }

    public void setTotal_page_num(int total_page_num) {
        this.total_page_num = total_page_num;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // data is wrapped in single quotes, so an unset value prints as 'null'.
        return "BluetoothPackageInfo{" +
                "data_type=" + data_type +
                ", page_num=" + page_num +
                ", total_page_num=" + total_page_num +
                ", data='" + data + '\'' +
                '}';
    }
}
