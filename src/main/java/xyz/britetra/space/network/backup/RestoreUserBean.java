package xyz.britetra.space.network.backup;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * One member held in a backup: id, name and the path of the avatar inside the backup.
 */
public class RestoreUserBean implements Serializable, BritetraKeep {
    private String aoId;
    private String personalName;
    private String image;
    private boolean selected;

    public String getAoId() {
        return aoId;
    }

    public String getPersonalName() {
        return personalName;
    }

    public String getImage() {
        return image;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
