package androidx.databinding;

/**
 * Looked up by name by the data binding runtime (normally generated for the app): merges the app's
 * mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.garledor.weldania.DataBinderMapperImpl());
  }
}
