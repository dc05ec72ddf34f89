/*
 * A data source that can derive a child source of type T from a name.
 */
package com.bellavio.helpers.datasource;

public interface SubableDataSource<T extends DataSource> extends DataSource {


	T getSub(String subName);


	}
