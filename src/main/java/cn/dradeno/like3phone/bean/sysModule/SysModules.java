/*
 * Typed API response whose payload type argument is SysModulesData.
 */
package cn.dradeno.like3phone.bean.sysModule;

import cn.dradeno.network.model.ApiResult;

public class SysModules extends ApiResult<SysModulesData> {

}
