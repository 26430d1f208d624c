package app.calltracker.ril;

import com.tm.netperform.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellIdKey {

    private ArrayList<Long> firstIds;
    private ArrayList<Long> secondIds;
    private HashMap<Long, String> firstNames;
    private HashMap<Long, String> secondNames;

    CellIdKey(ArrayList<Long> fids, ArrayList<Long> sids, HashMap<Long, String> firstLocs,
            HashMap<Long, String> secondLocs) {
        firstIds = fids;
        secondIds = sids;
        firstNames = firstLocs;
        secondNames = secondLocs;
    }

    private String serialize() {
        StringBuilder sb = new StringBuilder();
        Long minId = minFirstId();
        if (minId != null && minId != -1) {
            sb.append("");
            sb.append(DateFormatter.formatDate(minId));
            sb.append("}");
            for (Long idx : firstIds) {
                if (idx != null) {
                    sb.append("");
                    sb.append(DateFormatter.formatDate(idx));
                    sb.append("}");
                }
            }
        }

        minId = minSecondId();
        if (minId != null && minId != -1) {
            sb.append("");
            sb.append(DateFormatter.formatDate(minId));
            sb.append("}");
            for (Long idx : secondIds) {
                if (idx != null) {
                    sb.append("");
                    sb.append(DateFormatter.formatDate(idx));
                    sb.append("}");
                }
            }
        }

        if (firstNames != null && !firstNames.isEmpty()) {

            for (Map.Entry<Long, String> l : firstNames.entrySet()) {
                if (l != null && l.getKey() != null && l.getValue() != null) {
                    sb.append("");
                    sb.append(DateFormatter.formatDate(l.getKey()));
                    sb.append("|");
                    sb.append(l.getValue().replace("{", "").replace("}", ""));
                    sb.append("}");
                }
            }
        }

        if (secondNames != null && !secondNames.isEmpty()) {

            for (Map.Entry<Long, String> l : secondNames.entrySet()) {
                if (l != null && l.getKey() != null && l.getValue() != null) {
                    sb.append("");
                    sb.append(DateFormatter.formatDate(l.getKey()));
                    sb.append("|");
                    sb.append(l.getValue().replace("{", "").replace("}", ""));
                    sb.append("}");
                }
            }
        }

        return sb.toString();
    }

    public Long minFirstId() {
        return minOf(firstIds);
    }

    public Long minSecondId() {
        return minOf(secondIds);
    }

    private Long minOf(List<Long> ids) {
        if (ids.isEmpty()) {
            return -1L;
        }

        Long min = ids.get(0);
        for (Long id : ids) {
            if (id < min) {
                min = id;
            }
        }
        return min;
    }

    public void appendTo(StringBuilder sb) {
        sb.append("");
        sb.append(serialize());
        sb.append("}");
    }
}
