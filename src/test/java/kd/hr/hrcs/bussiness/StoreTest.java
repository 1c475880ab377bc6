package kd.hr.hrcs.bussiness;

import java.io.Serializable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Base of the tests that save data into the store: each test runs in a transaction that is rolled back. */
public abstract class StoreTest {
    private TXHandle tx;

    @BeforeEach
    void beginStoreTransaction() {
        tx = TX.requiresNew();
    }

    @AfterEach
    void rollBackStoreTransaction() {
        tx.markRollback();
        tx.close();
    }

    /** Fills an object with property, value pairs. */
    protected static DynamicObject fill(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /** Saves a new object of the entity with property, value pairs, through the module's own save call. */
    protected static DynamicObject save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = fill(helper.generateEmptyDynamicObject(), pairs);
        helper.save(new DynamicObject[]{object});
        return object;
    }

    /** A reference to the object with this id. */
    protected static DynamicObject ref(long id) {
        return fill(new DynamicObject(new DynamicObjectType("ref")), "id", id);
    }

    /** Base64 of the Java serialisation of the value, as message contents are carried. */
    protected static String base64(Serializable value) {
        return SerializationUtils.serializeToBase64(value);
    }
}
