/*
 * Eager singleton with a fixed table of provinces and the cities in each one, built once in the
 * private constructor.
 */
package app.region.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionCatalog {

    private static RegionCatalog instance = new RegionCatalog();
    
    // key是省份名称、value是该省份下的城市
    private Map<String, List<String>> citiesByProvince = new HashMap<>();

    /**
     * Keeps the provinces in insertion order, which the HashMap keys do not promise; each entry is
     * also a key of citiesByProvince.
     */
    private List<String> provinces = new ArrayList<>();
    
    private RegionCatalog() {
        List<String> cities = new ArrayList<>();
        cities.add("深圳市");
        citiesByProvince.put("广东省", cities);
        
        cities = new ArrayList<>();
        cities.add("长春市");
        cities.add("敦化市");
        citiesByProvince.put("吉林省", cities);
        
        cities = new ArrayList<>();
        cities.add("济源市");
        citiesByProvince.put("河南省", cities);
        
        this.provinces.add("广东省");
        this.provinces.add("吉林省");
        this.provinces.add("河南省");
    }

    public static RegionCatalog getInstance() {
        return instance;
    }

    /**
     * Returns the live map, so a caller's changes are seen by every user of the singleton.
     */
    public Map<String, List<String>> getCitiesByProvince() {
        return citiesByProvince;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getProvinces() {
        return provinces;
    }
}
