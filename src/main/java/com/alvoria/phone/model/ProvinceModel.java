package com.alvoria.phone.model;

import java.util.List;

/**
 * A node of the province / city / district tree from getProvinceList.
 */
public class ProvinceModel {
    private String code;
    private String name;
    private List<ProvinceModel> children;

    public ProvinceModel(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<ProvinceModel> getChildren() {
        return children;
    }

    /**
     * The text a picker shows for this node.
     */
    @Override
    public String toString() {
        return name;
    }
}
