package com.ixlafen.fdm.common;

import com.ixlafen.fdm.loader.AbstractDataInput;
import com.ixlafen.fdm.loader.FaunaReader;
import com.faunadb.client.query.Expr;
import com.faunadb.client.query.Language;
import com.faunadb.client.types.Value;
import com.faunadb.client.types.Value.BooleanV;
import com.faunadb.client.types.Value.LongV;
import com.faunadb.client.types.Value.ObjectV;
import com.faunadb.client.types.Value.QueryV;
import com.faunadb.client.types.Value.RefV;
import com.faunadb.client.types.Value.StringV;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One schema object of a source Fauna database: a collection, index, function or role. It keeps
 * the schema document for the export and the fields its create statement needs, and copies it
 * into the destination under its target name (the source name unless changed).
 */
public class FaunaObject implements DataSource, Comparator<FaunaObject> {

  /** The kinds of schema object, in the order they are listed. */
  public enum FaunaSchemaType {
    COLLECTION, INDEX, FUNCTION, ROLE
  }

  /**
   * What to do in the destination: keep an existing object of the same name (EXISTS), delete and
   * create it again (REPLACE, the delete is done by the inserter) or create nothing (IGNORE).
   */
  public enum SchemaPolicy {
    EXISTS, REPLACE, IGNORE
  }

  /** Whether a collection's documents are copied. */
  public enum DataPolicy {
    COPY, IGNORE
  }

  private FaunaSchemaType type = null;
  private SchemaPolicy schemaPolicy = SchemaPolicy.EXISTS;
  private DataPolicy dataPolicy = DataPolicy.COPY;
  private boolean selected = true;
  private String sourceName = null;
  private String targetName = null;
  private RefV ref = null;
  /** The schema document as exported. */
  private ObjectV doc = null;
  /** The create fields other than the name, which is the target name at the time of creation. */
  private Map<String, Value> params = new LinkedHashMap<String, Value>();

  /** An empty object, used as the comparator. */
  public FaunaObject() {
  }

  /**
   * @param row the schema document as read; its fields are given through the setCreate methods
   * @param schemaPolicy what to do with the object in the destination
   */
  public FaunaObject(Value row, SchemaPolicy schemaPolicy) {
    this(row, schemaPolicy, DataPolicy.COPY);
  }

  /**
   * @param row the schema document as read; its fields are given through the setCreate methods
   * @param schemaPolicy what to do with the object in the destination
   * @param dataPolicy whether a collection's documents are copied
   */
  public FaunaObject(Value row, SchemaPolicy schemaPolicy, DataPolicy dataPolicy) {
    this.schemaPolicy = schemaPolicy;
    this.dataPolicy = dataPolicy;
  }

  /**
   * Makes this a collection. Null arguments are left out of the document and the create.
   */
  public void setCreateCollection(String name, Long ts, ObjectV data, Long historyDays, Long ttlDays,
      ObjectV permissions) {
    setup(FaunaSchemaType.COLLECTION, name);
    put("data", data);
    put("history_days", long2v(historyDays));
    put("ttl_days", long2v(ttlDays));
    put("permissions", permissions);
    setDoc(ts);
  }

  /**
   * Makes this an index. Null arguments are left out of the document and the create.
   */
  public void setCreateIndex(String name, Long ts, Long partitions, Value source, Value terms,
      Value values, Boolean unique, Boolean serialized, ObjectV permissions, ObjectV data) {
    setup(FaunaSchemaType.INDEX, name);
    put("source", source);
    put("terms", terms);
    put("values", values);
    put("unique", (unique == null) ? null : new BooleanV(unique));
    put("serialized", (serialized == null) ? null : new BooleanV(serialized));
    put("partitions", long2v(partitions));
    put("permissions", permissions);
    put("data", data);
    setDoc(ts);
  }

  /**
   * Makes this a function. The role is either a built-in role name or a ref to a user role; the
   * name wins when both are given.
   */
  public void setCreateFunction(String name, ObjectV data, Long ts, QueryV body, String role,
      RefV roleRef, ObjectV permissions) {
    setup(FaunaSchemaType.FUNCTION, name);
    put("body", body);
    put("data", data);
    put("role", (role != null) ? new StringV(role) : roleRef);
    put("permissions", permissions);
    setDoc(ts);
  }

  /**
   * Makes this a role. Null arguments are left out of the document and the create.
   */
  public void setCreateRole(String name, ObjectV data, Long ts, Value privileges, Value membership) {
    setup(FaunaSchemaType.ROLE, name);
    put("privileges", privileges);
    put("membership", membership);
    put("data", data);
    setDoc(ts);
  }

  private void setup(FaunaSchemaType type, String name) {
    this.type = type;
    this.sourceName = name;
    this.targetName = name;
    this.params = new LinkedHashMap<String, Value>();
  }

  private void put(String field, Value value) {
    if (value != null) {
      params.put(field, value);
    }
  }

  private static Value long2v(Long value) {
    return (value == null) ? null : new LongV(value);
  }

  /** The document is the name, the ts when known, and the create fields. */
  private void setDoc(Long ts) {
    Map<String, Value> tmp = new LinkedHashMap<String, Value>();
    tmp.put("name", new StringV(sourceName));
    if (ts != null) {
      tmp.put("ts", new LongV(ts));
    }
    tmp.putAll(params);
    doc = new ObjectV(tmp);
  }

  public void setRef(RefV ref) {
    this.ref = ref;
  }

  public FaunaSchemaType getType() {
    return type;
  }

  public SchemaPolicy getSchemaPolicy() {
    return schemaPolicy;
  }

  public void setSchemaPolicy(SchemaPolicy schemaPolicy) {
    this.schemaPolicy = schemaPolicy;
  }

  public DataPolicy getDataPolicy() {
    return dataPolicy;
  }

  public void setDataPolicy(DataPolicy dataPolicy) {
    this.dataPolicy = dataPolicy;
  }

  /**
   * @return the schema document, written to the export's fauna_schema
   */
  public ObjectV getDoc() {
    return doc;
  }

  /**
   * @return the create expression under the target name, or null when nothing is to be created
   *         (no type set or policy IGNORE)
   */
  public Expr getOp() {
    if (type == null || schemaPolicy == SchemaPolicy.IGNORE) {
      return null;
    }
    Map<String, Value> tmp = new LinkedHashMap<String, Value>();
    tmp.put("name", new StringV(targetName));
    tmp.putAll(params);
    Expr obj = Language.Obj(tmp);
    switch (type) {
      case COLLECTION: return Language.CreateCollection(obj);
      case INDEX: return Language.CreateIndex(obj);
      case FUNCTION: return Language.CreateFunction(obj);
      default: return Language.CreateRole(obj);
    }
  }

  private Expr targetRef() {
    switch (type) {
      case COLLECTION: return Language.Collection(targetName);
      case INDEX: return Language.Index(targetName);
      case FUNCTION: return Language.Function(targetName);
      default: return Language.Role(targetName);
    }
  }

  /**
   * Creates the object under its target name unless one of that name exists. REPLACE objects are
   * deleted by the inserter beforehand, so they are created again.
   *
   * @return the statement, or null when nothing is to be created
   */
  @Override
  public Expr createStatement() {
    Expr op = getOp();
    if (op == null) {
      return null;
    }
    return Language.If(Language.Exists(targetRef()), Language.Value(true), op);
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public String getSourceTypeName() {
    if (type == null) {
      return "";
    }
    switch (type) {
      case COLLECTION: return "Collection";
      case INDEX: return "Index";
      case FUNCTION: return "Function";
      default: return "Role";
    }
  }

  @Override
  public String getSourceName() {
    return sourceName;
  }

  /**
   * @return the target name in the destination
   */
  @Override
  public String getCollectionName() {
    return targetName;
  }

  @Override
  public String setCollectionName(String collectionName) {
    this.targetName = collectionName;
    return collectionName;
  }

  /**
   * @return a reader of the documents for a collection, null for other objects
   */
  @Override
  public AbstractDataInput getDataQue() {
    return (type == FaunaSchemaType.COLLECTION) ? new FaunaReader() : null;
  }

  @Override
  public long length() {
    return 0;
  }

  /**
   * Orders by type (collections, indexes, functions, roles), then by source name.
   */
  @Override
  public int compare(FaunaObject a, FaunaObject b) {
    int tmp = a.type.compareTo(b.type);
    return (tmp != 0) ? tmp : a.sourceName.compareTo(b.sourceName);
  }
}
