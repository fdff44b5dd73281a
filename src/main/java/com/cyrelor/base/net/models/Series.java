package com.cyrelor.base.net.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A series of works. */
public class Series extends Item {

    public String subName;
    public String fullName;
    public String badge;
    public Map<String, String> cover;
    public List<Work> works;

    public Series() {
    }

    /** A series made from a work's series reference, holding that work. */
    public Series(Work firstWork) {
        Series ref = firstWork.series;
        id = ref.id;
        type = "series";
        name = ref.name;
        sortableName = ref.sortableName;
        subName = ref.subName;
        fullName = ref.fullName;
        badge = ref.badge;
        cover = ref.cover;
        works = new ArrayList<>();
        works.add(firstWork);
    }
}
