/*
 * Security rules: match blocks over document paths, whose allow statements grant actions under a
 * condition written in CEL (the Common Expression Language), with user functions of let
 * statements and a return expression.
 *
 *   rules_version = '2';
 *   match /users/{uid} {
 *     function isOwner(id) { return request.auth.uid == id; }
 *     allow read, update: if isOwner(uid) && exists(/users/$(uid));
 *   }
 *
 * The lexer rules are numbered in the order they are written; CelCompilationBudget counts the
 * operator tokens by those numbers, so keep the order.
 */
grammar Cel;

@lexer::members {
    /** The type of the last token on the default channel: a path follows 'match', '(' or ','. */
    private int lastType = 0;

    @Override
    public Token emit() {
        Token token = super.emit();
        if (token.getChannel() == Token.DEFAULT_CHANNEL) {
            lastType = token.getType();
        }
        return token;
    }

    private boolean pathAllowed() {
        return lastType == MATCH || lastType == LPAREN || lastType == COMMA;
    }
}

rulesFile        : rulesVersionDecl? matchBlocks? EOF ;
rulesVersionDecl : RULES_VERSION ASSIGN stringLit SEMI? ;
matchBlocks      : matchBlock+ ;
matchBlock       : MATCH PATH LBRACE matchBody RBRACE ;
matchBody        : (usrfuncDefs | conditions | matchBlocks)* ;
conditions       : condition+ ;
condition        : ALLOW IDENTIFIER (COMMA IDENTIFIER)* (COLON IF expr)? SEMI? ;
usrfuncDefs      : usrfuncDef+ ;
usrfuncDef       : FUNCTION IDENTIFIER LPAREN argList? RPAREN LBRACE letStmts retStmt RBRACE ;
argList          : IDENTIFIER (COMMA IDENTIFIER)* ;
letStmts         : letStmt* ;
letStmt          : LET IDENTIFIER ASSIGN expr SEMI ;
retStmt          : RETURN expr SEMI? ;

exprList         : expr (COMMA expr)* ;
expr             : logicExprOr (QUESTION logicExprOr COLON expr)? ;
logicExprOr      : logicExprAnd (OR logicExprAnd)* ;
logicExprAnd     : relation (AND relation)* ;
relation         : addition ((LT | LE | GE | GT | EQ | NE | IN) addition)* ;
addition         : multiplication ((PLUS | MINUS) multiplication)* ;
multiplication   : member ((STAR | SLASH | PERCENT) member)* ;
member           : (NOT | MINUS)*
                   ( funcCall | longIdentifier | stringLit | listLit | mapLit | LPAREN expr RPAREN
                   | NUM_INT | NUM_UINT | NUM_FLOAT | BYTES | TRUE | FALSE | NULL | PATH )
                   (memFuncCall | memAccess | indexAccess | sliceAccess)* ;
stringLit        : STRING ;
listLit          : LBRACKET exprList? COMMA? RBRACKET ;
mapLit           : LBRACE (mapEntry (COMMA mapEntry)* COMMA?)? RBRACE ;
mapEntry         : expr COLON expr ;
longIdentifier   : DOT? IDENTIFIER (DOT IDENTIFIER)* ;
memAccess        : DOT IDENTIFIER ;
memFuncCall      : DOT IDENTIFIER LPAREN exprList? RPAREN ;
funcCall         : DOT? IDENTIFIER LPAREN exprList? RPAREN ;
indexAccess      : LBRACKET expr RBRACKET ;
sliceAccess      : LBRACKET expr? COLON expr? RBRACKET ;

// token 1
QUESTION      : '?' ;
// tokens 2-37
RULES_VERSION : 'rules_version' ;
MATCH         : 'match' ;
ALLOW         : 'allow' ;
IF            : 'if' ;
FUNCTION      : 'function' ;
LET           : 'let' ;
RETURN        : 'return' ;
TRUE          : 'true' ;
FALSE         : 'false' ;
NULL          : 'null' ;
// the words that CEL reserves and that no identifier may be
AS            : 'as' ;
BREAK         : 'break' ;
CONST         : 'const' ;
CONTINUE      : 'continue' ;
ELSE          : 'else' ;
FOR           : 'for' ;
IMPORT        : 'import' ;
LOOP          : 'loop' ;
PACKAGE       : 'package' ;
NAMESPACE     : 'namespace' ;
VAR           : 'var' ;
VOID          : 'void' ;
WHILE         : 'while' ;
ASSIGN        : '=' ;
SEMI          : ';' ;
COLON         : ':' ;
COMMA         : ',' ;
DOT           : '.' ;
LBRACE        : '{' ;
RBRACE        : '}' ;
LPAREN        : '(' ;
RPAREN        : ')' ;
LBRACKET      : '[' ;
RBRACKET      : ']' ;
// a document path: /users/{uid}/{rest=**}, /users/$(request.auth.uid)
PATH          : {pathAllowed()}? ('/' PATH_SEGMENT)+ ;
NUM_FLOAT     : DIGIT+ '.' DIGIT+ EXPONENT? | DIGIT+ EXPONENT | '.' DIGIT+ EXPONENT? ;
// tokens 38-44
OR            : '||' ;
AND           : '&&' ;
EQ            : '==' ;
NE            : '!=' ;
LE            : '<=' ;
GE            : '>=' ;
LT            : '<' ;
// token 45
NUM_INT       : DIGIT+ | '0x' HEXDIGIT+ ;
// token 46
GT            : '>' ;
// tokens 47-48
STRING        : [rR]? QUOTED ;
BYTES         : [bB] [rR]? QUOTED | [rR] [bB] QUOTED ;
// tokens 49-50
IN            : 'in' ;
NOT           : '!' ;
// tokens 51-52
IDENTIFIER    : [a-zA-Z_] [a-zA-Z0-9_]* ;
WS            : [ \t\r\n\f]+ -> skip ;
// tokens 53-57
PLUS          : '+' ;
MINUS         : '-' ;
STAR          : '*' ;
SLASH         : '/' ;
PERCENT       : '%' ;

NUM_UINT      : (DIGIT+ | '0x' HEXDIGIT+) [uU] ;

COMMENT       : '/*' .*? '*/' -> skip ;
LINE_COMMENT  : '//' ~[\r\n]* -> skip ;

fragment PATH_SEGMENT : ( [a-zA-Z0-9_.\-~*=]
                        | '{' [a-zA-Z_] [a-zA-Z0-9_]* ('=**')? '}'
                        | '$(' ~[()]* ('(' ~[()]* ')' ~[()]*)* ')' )+ ;
fragment QUOTED       : '"""' .*? '"""' | '\'\'\'' .*? '\'\'\''
                      | '"' (ESCAPE | ~["\\\r\n])* '"' | '\'' (ESCAPE | ~['\\\r\n])* '\'' ;
fragment ESCAPE       : '\\' . ;
fragment DIGIT        : [0-9] ;
fragment HEXDIGIT     : [0-9a-fA-F] ;
fragment EXPONENT     : [eE] [+-]? DIGIT+ ;
