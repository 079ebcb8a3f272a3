/*
 * Holds one text-search request: routing ids, a function name, a set id, a query, and parallel
 * lists of document texts and document ids. The object is mutable, and its setters store the given
 * references directly. serialize hands the whole packet to the shared
 * LuceneTextSearchPacketSerializer instance, which reads each field through the getters.
 */
package com.normerix.gaia.text.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LuceneTextSearchPacket implements Serializable {
	private static final long serialVersionUID = 1L;
	
    // serialized: [tom id][chunk id][lucene index id] [function] [set id] [query] [count]  [document id] [document text]  [document id] [document text]  ....

    private String function = null;
    private Integer tomId = null;
    private Integer chunkId = null;
    private Integer luceneIndexId = null;
    private String setId = null;
    private String query = null;
    /**
     * Paired by position with docIds: the serializer writes docIds.get(i) as the id for
     * dataList.get(i), so the two lists must stay in step.
     */
    private List<String> dataList = new ArrayList<String>();
	private List<Long> docIds = new ArrayList<Long>();



	public LuceneTextSearchPacket () {
    }

    /**
     * Keeps the given lists themselves rather than copies. Serializing needs every field non-null
     * and dataIds at least as long as dataList.
     */
    public LuceneTextSearchPacket (String function, Integer tomId, Integer chunkId, Integer luceneIndexId, String setId, String query, List<String> dataList, List<Long> dataIds) {
        this.function = function;
        this.tomId = tomId;
        this.chunkId = chunkId;
        this.luceneIndexId= luceneIndexId;
        this.setId = setId;
        this.query = query;
        this.dataList = dataList;
        this.docIds = dataIds;
    }

    public List<String> getDataList() {
        return dataList;
    }

    public void setDataList(List<String> dataList) {
        this.dataList= dataList;
    }

    public byte[] serialize() throws UnsupportedEncodingException {
        // Uses the singleton serializer and fails with NullPointerException if any field, or any
        // string inside dataList, is null.
        return LuceneTextSearchPacketSerializer.get().serialize(this);
    }

    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public Integer getTomId() {
        return tomId;
    }

    public void setTomId(Integer tomId) {
        this.tomId = tomId;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public List<Long> getDataIds() {
        return docIds;
    }

    /**
     * Replaces the docIds reference without copying it, so later changes by the caller show up in
     * this packet.
     */
    public void setDataIds(List<Long> dataIds) {
        this.docIds = dataIds;
    }

    public Integer getChunkId() {
        return chunkId;
    }

    public void setChunkId(Integer chunkId) {
        this.chunkId = chunkId;
    }


    public Integer getLuceneIndexId() {
        return luceneIndexId;
    }

    public void setLuceneIndexId(Integer luceneIndexId) {
        this.luceneIndexId = luceneIndexId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
	public String toString() {
		// Reports only the sizes of the two lists, so both lists must be non-null here.
		return "LuceneTextSearchPacket [function=" + function + ", tomId="
				+ tomId + ", chunkId=" + chunkId + ", luceneIndexId="
				+ luceneIndexId + ", setId=" + setId + ", query=" + query
				+ ", dataList size =" + dataList.size() + ", dataIds size ="
				+ docIds.size() + "]";
	}

	public String toStringDetail() {
		// Prints every text and id through the lists' own toString, so the output grows with the
		// packet's content.
		return "LuceneTextSearchPacket [function=" + function + ", tomId="
				+ tomId + ", chunkId=" + chunkId + ", luceneIndexId="
				+ luceneIndexId + ", setId=" + setId + ", query=" + query
				+ ", dataList =" + dataList
				+ ", dataIds =" + docIds + "]";
	}
}
