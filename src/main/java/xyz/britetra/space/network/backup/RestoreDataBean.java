package xyz.britetra.space.network.backup;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * One backup source on the box: the folder that holds it and whether it is the chosen one.
 */
public class RestoreDataBean implements Serializable, BritetraKeep {
    public String folderName;
    public boolean isSelect;
}
