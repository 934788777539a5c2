// Stand-in for Realm Java's RealmQuery: conditions on a class or on results, and/or and groups,
// link paths such as "typeList.typeId" (a list matches when any of its values does), sort and
// distinct.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E> {

    interface Condition {
        boolean test(Store.Row row);
    }

    /** Terms joined by AND; or() starts the next alternative. */
    static final class Group implements Condition {
        final Group parent;
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group(Group parent) {
            this.parent = parent;
            alternatives.add(new ArrayList<>());
        }

        @Override
        public boolean test(Store.Row row) {
            for (List<Condition> terms : alternatives) {
                boolean all = true;
                for (Condition c : terms) {
                    if (!c.test(row)) {
                        all = false;
                        break;
                    }
                }
                if (all) return true;
            }
            return false;
        }

        Group copy(Group parent) {
            Group g = new Group(parent);
            g.alternatives.clear();
            for (List<Condition> terms : alternatives) {
                List<Condition> copy = new ArrayList<>();
                for (Condition c : terms) copy.add(c instanceof Group ? ((Group) c).copy(g) : c);
                g.alternatives.add(copy);
            }
            return g;
        }
    }

    /** A sort (order set) or a distinct (order null) step, applied in the order given. */
    static final class Step {
        final String field;
        final Sort order;

        Step(String field, Sort order) {
            this.field = field;
            this.order = order;
        }
    }

    final BaseRealm realm;
    final Store.Table table;
    final Class<E> clazz;
    final RealmResults<E> source;
    final Group root;
    private Group current;
    final List<Step> steps;

    RealmQuery(BaseRealm realm, Store.Table table, Class<E> clazz, RealmResults<E> source) {
        this(realm, table, clazz, source, new Group(null), new ArrayList<>());
    }

    RealmQuery(BaseRealm realm, Store.Table table, Class<E> clazz, RealmResults<E> source, Group root, List<Step> steps) {
        this.realm = realm;
        this.table = table;
        this.clazz = clazz;
        this.source = source;
        this.root = root;
        this.current = root;
        this.steps = steps;
    }

    /**
     * Field names along the path are checked, but not the field's type against the value: equalTo
     * with a String on an integer field just matches nothing here, where Realm throws
     * IllegalArgumentException.
     */
    private RealmQuery<E> add(String path, Predicate<Object> test) {
        String[] parts = path.split("\\.");
        Store.Table t = table;
        for (int i = 0; i < parts.length && t != null; i++) {
            Store.Property p = t.property(parts[i]);
            t = p.objectClass != null ? realm.store.tables.get(p.objectClass) : null;
        }
        current.alternatives.get(current.alternatives.size() - 1).add(row -> {
            for (Object v : values(row, parts)) {
                if (test.test(v)) return true;
            }
            return false;
        });
        return this;
    }

    private static List<Object> values(Store.Row row, String[] path) {
        List<Object> values = Collections.singletonList(row);
        for (String part : path) {
            List<Object> next = new ArrayList<>();
            for (Object o : values) {
                if (!(o instanceof Store.Row)) continue;
                Object v = ((Store.Row) o).get(part);
                if (v instanceof List) next.addAll((List<?>) v);
                else next.add(v);
            }
            values = next;
        }
        return values;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Store.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> Store.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> Store.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return add(fieldName, v -> Store.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Store.same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !Store.same(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) <= 0);
    }

    /**
     * An empty values array matches no object here, while Realm throws IllegalArgumentException
     * for a null or empty array.
     */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, v -> anySame(v, values));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(fieldName, v -> anySame(v, values));
    }

    private static boolean anySame(Object v, Object[] values) {
        for (Object o : values) {
            if (Store.same(v, o)) return true;
        }
        return false;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).startsWith(value));
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        current.alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group g = new Group(current);
        current.alternatives.get(current.alternatives.size() - 1).add(g);
        current = g;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (current.parent == null) throw new UnsupportedOperationException("endGroup() called without a matching beginGroup()");
        current = current.parent;
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        // Only the field's existence is checked, so a link or list field is ordered by its string
        // form here, while Realm throws IllegalArgumentException when sorting by such a field.
        table.property(fieldName);
        steps.add(new Step(fieldName, sortOrder));
        return this;
    }

    public RealmQuery<E> distinct(String fieldName) {
        table.property(fieldName);
        steps.add(new Step(fieldName, null));
        return this;
    }

    public long count() {
        return evaluate().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy());
    }

    public E findFirst() {
        List<Store.Row> rows = evaluate();
        return rows.isEmpty() ? null : object(rows.get(0));
    }

    public Realm getRealm() {
        return (Realm) realm;
    }

    /** The query as it stands now, so that later calls on this one leave results made from it. */
    RealmQuery<E> copy() {
        return new RealmQuery<>(realm, table, clazz, source, root.copy(null), new ArrayList<>(steps));
    }

    @SuppressWarnings("unchecked")
    E object(Store.Row row) {
        return clazz != null ? realm.store.materialize(row, clazz) : (E) new DynamicRealmObject(realm, row);
    }

    List<Store.Row> evaluate() {
        List<Store.Row> rows = new ArrayList<>();
        for (Store.Row r : source != null ? source.rows() : realm.store.snapshot(table)) {
            if (!r.deleted && root.test(r)) rows.add(r);
        }
        for (Step step : steps) {
            if (step.order == null) {
                Set<Object> seen = new HashSet<>();
                rows.removeIf(r -> !seen.add(Store.key(r.get(step.field))));
            } else {
                int sign = step.order == Sort.ASCENDING ? 1 : -1;
                rows.sort((a, b) -> sign * Store.compare(a.get(step.field), b.get(step.field)));
            }
        }
        return rows;
    }
}
