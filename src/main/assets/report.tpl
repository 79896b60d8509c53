ICHEQ报表
光谱仪检测结果
报告编号 ： ${Index}
检测日期 ： ${Date}
样品编号 ： ${Num?keep_after_last("#")}
模式 ： ${Mode}
牌号 ： ${Type}
元素,测试值（%）,（+/-）偏差（%）
<#list Elements as e>
<#if e.value != "0.00" && e.value?number gte 0>
${e.Element},${e.value},${e["+"]}
</#if>
</#list>
注：
ND-表示未检出，低于检测下限。
PPM-mg/kg,
合金、矿石模式单位为：%
土壤模式单位：ppm
编制,复核,签发：
