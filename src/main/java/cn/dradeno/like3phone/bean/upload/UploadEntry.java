package cn.dradeno.like3phone.bean.upload;

import cn.dradeno.network.model.ApiResult;

/**
 * Typed API response whose payload type argument is UploadEntryData.
 */
public class UploadEntry extends ApiResult<UploadEntryData> {

}
