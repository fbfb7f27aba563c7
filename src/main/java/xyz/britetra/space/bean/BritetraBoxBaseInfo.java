/*
 * Holds three strings, each stored by its setter as given and returned by its getter, with no
 * checks between them, so any field left unset reads null.
 */
package xyz.britetra.space.bean;

/**
 * The keys of one box row: uuid, bind and domain.
 */
public class BritetraBoxBaseInfo {
    private String boxUuid;
    private String boxBind;
    private String boxDomain;

    public String getBoxUuid() {
        return boxUuid;
    }

    public void setBoxUuid(String boxUuid) {
        this.boxUuid = boxUuid;
    }

    public String getBoxBind() {
        return boxBind;
    }

    public void setBoxBind(String boxBind) {
        this.boxBind = boxBind;
    }

    public String getBoxDomain() {
        return boxDomain;
    }

    public void setBoxDomain(String boxDomain) {
        this.boxDomain = boxDomain;
    }
}
