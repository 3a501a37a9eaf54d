module namespace util = "http://example.com/xquery/util";

declare function util:normalize($s as xs:string) as xs:string {
  normalize-space($s)
};
